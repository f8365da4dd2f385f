/*
 * Renders a settings-list row for admin activation. It works as a LazyItemScope extension invoked
 * inside a lazy list and builds a SettingsCard. A click only sets the shared showAdminActivation
 * flag to true, leaving the dialog to whatever code observes that state.
 */
package app.solsano.messenger.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Security
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Suppress("FunctionName")
class AdminActivationItem(
    private val state: UiState,
    private val showAdminActivation: MutableState<Boolean>
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        val icon = Icons.Filled.Security
        // The title changes only when ownerKeyAction equals exactly REBIND_READY; every other
        // value shows the activation title.
        val title = if (state.ownerKeyAction == "REBIND_READY") "Привязать новый Owner Key" else "Активация администрирования"
        val description = "Потребуются пароль аккаунта и новый Master PIN. Старые ключи не восстанавливаются"
        val openAdminActivation = remember { { showAdminActivation.value = true } }
        SettingsCard(
            icon = icon,
            title = title,
            subtitle = description,
            onClick = openAdminActivation
        )
    }
}
