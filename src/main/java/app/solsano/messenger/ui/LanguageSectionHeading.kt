/*
 * Supplies a fixed lazy-list item: the “Язык интерфейса” (interface language) section heading.
 */
package app.solsano.messenger.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object LanguageSectionHeading {
  /**
   * This is one shared lambda instance, and its 8 dp top padding matches the theme heading.
   */
  public val content: @Composable LazyItemScope.() -> Unit = {
    SolsanoSectionLabel("Язык интерфейса", modifier = Modifier.padding(top = 8.dp))
  }
}
