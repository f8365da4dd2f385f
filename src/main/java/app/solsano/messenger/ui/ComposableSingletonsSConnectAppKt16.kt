/*
 * Supplies fixed row content showing the single word “Подтвердить” (confirm), with default text
 * styling.
 */
package app.solsano.messenger.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

internal object ComposableSingletonsSConnectAppKt16 {
  public val lambda_1: @Composable RowScope.() -> Unit = {
    SolsanoText("Подтвердить")
  }
}
