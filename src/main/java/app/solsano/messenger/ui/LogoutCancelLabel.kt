/*
 * Supplies fixed row content reading “Отмена” (cancel) for the dismiss button of the logout dialog.
 */
package app.solsano.messenger.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

internal object LogoutCancelLabel {
  public val content: @Composable RowScope.() -> Unit = {
    SolsanoText("Отмена")
  }
}
