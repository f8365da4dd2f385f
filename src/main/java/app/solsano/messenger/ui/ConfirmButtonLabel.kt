/*
 * Supplies fixed row content showing the single word “Подтвердить” (confirm), with default text
 * styling.
 */
package app.solsano.messenger.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

internal object ConfirmButtonLabel {
  public val content: @Composable RowScope.() -> Unit = {
    SolsanoText("Подтвердить")
  }
}
