/*
 * Shows a settings card titled with the interface language, whose subtitle is the visibleName of
 * UiLanguagePrefs.override. A tap sets the caller-owned pane state to SettingsPane.LANGUAGE, and
 * the pane switch itself happens wherever pane is read.
 */
package app.solsano.messenger.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Language
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class SettingsScreenLanguageItem(
    private val pane: MutableState<SettingsPane>,
) {
    @Composable
    fun Item(itemScope: LazyItemScope) {
        with(itemScope) {
            SettingsCard(
                icon = Icons.Filled.Language,
                title = "Язык интерфейса",
                subtitle = UiLanguagePrefs.override.value.visibleName,
                onClick = { pane.value = SettingsPane.LANGUAGE },
            )
        }
    }
}
