/*
 * Supplies a fixed lazy-list note: a Russian phone language gives Russian, any other gives
 * English, and a manual choice is kept.
 */
package app.solsano.messenger.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

internal object LanguageDefaultNote {
  /**
   * It is styled as muted, small help text.
   */
  public val content: @Composable LazyItemScope.() -> Unit = {
    SolsanoText("Язык телефона: русский — русский, остальные — английский. Ручной выбор сохраняется.",
        color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
  }
}
