/*
 * Renders the administration row of a settings list; tapping the card calls the view model's
 * openAdmin, so what happens next is decided there rather than in this row.
 */
package app.solsano.messenger.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Security
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

@Suppress("FunctionName")
class AdministrationItem(
    private val vm: AppViewModel
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        val icon = Icons.Filled.Security
        val title = "Администрирование"
        val description = "Участники, роли и политика сервера"
        // Remembering the reference keyed on vm gives SettingsCard an equal onClick on each
        // recomposition.
        val openAdmin = remember(vm) { vm::openAdmin }
        SettingsCard(
            icon = icon,
            title = title,
            subtitle = description,
            onClick = openAdmin
        )
    }
}
