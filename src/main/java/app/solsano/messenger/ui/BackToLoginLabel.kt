/*
 * Supplies fixed row content reading “Отмена — вернуться ко входу” (cancel, return to sign-in).
 */
package app.solsano.messenger.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

internal object BackToLoginLabel {
  public val content: @Composable RowScope.() -> Unit = {
    SolsanoText("Отмена — вернуться ко входу")
  }
}
