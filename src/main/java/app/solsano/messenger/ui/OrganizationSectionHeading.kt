/*
 * Supplies a fixed lazy-list item: the “Организация” (organization) section heading.
 */
package app.solsano.messenger.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object OrganizationSectionHeading {
  /**
   * As an object val, every caller shares this one lambda instance; the 12 dp top padding sets the
   * heading apart from the items above it.
   */
  public val content: @Composable LazyItemScope.() -> Unit = {
      SolsanoSectionLabel("Организация", modifier = Modifier.padding(top = 12.dp))
    }
}
