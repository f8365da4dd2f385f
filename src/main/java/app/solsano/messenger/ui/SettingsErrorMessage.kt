/*
 * Shows the given message as a list row in the theme's error color, with no click action.
 */
package app.solsano.messenger.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

internal class SettingsErrorMessage(private val message: String) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        SolsanoText(message, color = MaterialTheme.colorScheme.error)
    }
}
