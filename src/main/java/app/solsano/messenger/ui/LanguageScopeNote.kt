/*
 * Supplies a fixed lazy-list note saying that the language changes only interface labels, while
 * messages, keys and server data are not translated.
 */
package app.solsano.messenger.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

internal object LanguageScopeNote {
  /**
   * It uses the same muted bodySmall styling as the other help notes.
   */
  public val content: @Composable LazyItemScope.() -> Unit = {
    SolsanoText("Язык меняет только подписи интерфейса. Сообщения, ключи и серверные данные не переводятся.",
        color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
  }
}
