/*
 * Supplies fixed row content for a log-out control, showing the semibold text “Выйти из аккаунта”
 * (log out of account).
 */
package app.solsano.messenger.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

internal object LogoutConfirmLabel {
  public val content: @Composable RowScope.() -> Unit = {
    SolsanoText("Выйти из аккаунта", fontWeight = FontWeight.SemiBold)
  }
}
