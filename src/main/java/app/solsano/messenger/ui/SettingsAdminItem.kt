/*
 * Renders an admin settings card under a caller-supplied heading, and tapping it asks the view
 * model to check owner admin enrollment again.
 */
package app.solsano.messenger.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Security
import androidx.compose.runtime.Composable

internal class SettingsAdminItem(private val heading: String, private val vm: AppViewModel) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        // The subtitle is fixed text asking the user to refresh the status, whatever the current
        // enrollment state is.
        SettingsCard(
            icon = Icons.Filled.Security,
            title = heading,
            subtitle = "Доступ закрыт. После подтверждения через Engine / Super Admin обновите статус",
            onClick = vm::checkOwnerAdminEnrollment
        )
    }
}
