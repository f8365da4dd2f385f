/*
 * Supplies a fixed lazy-list item: the “Автоматическая блокировка” (automatic lock) section
 * heading.
 */
package app.solsano.messenger.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object AutoLockSectionHeading {
  /**
   * Its top padding is 10 dp, between the 8 dp and 12 dp used by the other headings.
   */
  public val content: @Composable LazyItemScope.() -> Unit = {
    SolsanoSectionLabel("Автоматическая блокировка", modifier = Modifier.padding(top = 10.dp))
  }
}
