/*
 * Supplies a fixed lazy-list item: the “Выберите тему” (choose a theme) section heading.
 */
package app.solsano.messenger.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object ThemeSectionHeading {
  /**
   * This heading uses 8 dp of top padding, less than the 12 dp on the organization and about
   * headings.
   */
  public val content: @Composable LazyItemScope.() -> Unit = {
    SolsanoSectionLabel("Выберите тему", modifier = Modifier.padding(top = 8.dp))
  }
}
