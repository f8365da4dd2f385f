/*
 * Draws an icon button that empties the caller-owned search query state, so every reader of that
 * state sees the change; the caller supplies the icon.
 */
package app.solsano.messenger.ui

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class SearchButtonContent(
    private val messageSearch: MutableState<String>,
    private val iconContent: @Composable () -> Unit,
) {
    @Composable
    operator fun invoke() {
        // Clears the message search query.
        val onClick = remember(messageSearch) { { messageSearch.value = "" } }
        IconButton(
            onClick = onClick,
            content = iconContent,
        )
    }
}
