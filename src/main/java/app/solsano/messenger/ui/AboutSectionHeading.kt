/*
 * Supplies a fixed lazy-list item: the “О приложении” (about the app) section heading.
 */
package app.solsano.messenger.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object AboutSectionHeading {
  /**
   * This is one shared lambda instance, and its 12 dp top padding separates it from the preceding
   * items.
   */
  public val content: @Composable LazyItemScope.() -> Unit = {
      SolsanoSectionLabel("О приложении", modifier = Modifier.padding(top = 12.dp))
    }
}
