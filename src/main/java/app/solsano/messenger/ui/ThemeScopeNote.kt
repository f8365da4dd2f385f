/*
 * Supplies a fixed lazy-list note saying that a theme changes only the appearance and leaves keys,
 * messages and locking untouched.
 */
package app.solsano.messenger.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

internal object ThemeScopeNote {
  /**
   * The muted onSurfaceVariant color and bodySmall style mark this as secondary help text rather
   * than a heading.
   */
  public val content: @Composable LazyItemScope.() -> Unit = {
    SolsanoText("Тема меняет только оформление. Ключи, сообщения и Smart Lock не затрагиваются.",
        color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
  }
}
