/*
 * Renders a Shield-icon row for the owner recovery phrase; clicking it only flips showOwnerPhrase
 * to true, and closing whatever that flag opens is left to the code that owns the state.
 */
package app.solsano.messenger.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Shield
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Suppress("FunctionName")
class OwnerRecoveryPhraseItem(
    private val showOwnerPhrase: MutableState<Boolean>
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        val icon = Icons.Filled.Shield
        val title = "Owner Recovery Phrase"
        val description = "12 слов для самостоятельной замены Owner Device через Engine"
        // The remembered lambda is created once and kept, so SettingsCard receives a stable click
        // handler across recompositions.
        val openOwnerPhrase = remember { { showOwnerPhrase.value = true } }
        SettingsCard(
            icon = icon,
            title = title,
            subtitle = description,
            onClick = openOwnerPhrase
        )
    }
}
