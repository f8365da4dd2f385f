/*
 * Renders a settings-list row warning that access needs restoring; tapping it calls the view
 * model's checkOwnerAdminEnrollment directly instead of toggling a dialog flag.
 */
package app.solsano.messenger.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Security
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

@Suppress("FunctionName")
class RestoreAccessItem(
    private val vm: AppViewModel
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        val icon = Icons.Filled.Security
        val title = "Доступ требует восстановления"
        val description = "Master PIN отсутствует на устройстве. Проверьте Admin Key и повторную привязку"
        // Keyed on vm, the bound method reference stays the same object across recompositions, so
        // SettingsCard sees an equal onClick; it is rebuilt only when a different view model is
        // passed.
        val checkOwnerAdminEnrollment = remember(vm) { vm::checkOwnerAdminEnrollment }
        SettingsCard(
            icon = icon,
            title = title,
            subtitle = description,
            onClick = checkOwnerAdminEnrollment
        )
    }
}
