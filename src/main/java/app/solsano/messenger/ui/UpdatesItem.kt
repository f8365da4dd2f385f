/*
 * Renders the updates row, whose description is whatever updateStatus string the caller passes;
 * the text changes only when a new UpdatesItem is built with a new string.
 */
package app.solsano.messenger.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.runtime.Composable

@Suppress("FunctionName")
class UpdatesItem(
    private val updateStatus: String,
    private val onCheckUpdate: () -> Unit
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        val icon = Icons.Filled.SystemUpdate
        val title = "Обновления Solsano"
        // onCheckUpdate goes to SettingsCard as given, without remember, so its stability depends
        // on the caller.
        SettingsCard(
            icon = icon,
            title = title,
            subtitle = updateStatus,
            onClick = onCheckUpdate
        )
    }
}
