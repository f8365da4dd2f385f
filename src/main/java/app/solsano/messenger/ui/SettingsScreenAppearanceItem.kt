/*
 * Shows a settings card whose subtitle is the label of the currently selected
 * AppearancePreferences entry. Tapping it sets the shared pane state to SettingsPane.APPEARANCE,
 * so the owner of that state can switch to the appearance pane.
 */
package app.solsano.messenger.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Palette
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import app.solsano.messenger.ui.theme.AppearancePreferences

internal class SettingsScreenAppearanceItem(
    private val pane: MutableState<SettingsPane>,
) {
    @Composable
    fun Item(itemScope: LazyItemScope) {
        with(itemScope) {
            SettingsCard(
                icon = Icons.Filled.Palette,
                title = "Внешний вид",
                subtitle = AppearancePreferences.selected.label,
                onClick = { pane.value = SettingsPane.APPEARANCE },
            )
        }
    }
}
