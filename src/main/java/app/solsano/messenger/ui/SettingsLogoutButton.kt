/*
 * Confirm button for a logout dialog whose visibility is held in showLogoutConfirm.
 */
package app.solsano.messenger.ui

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class SettingsLogoutButton(private val vm: AppViewModel, private val showLogoutConfirm: MutableState<Boolean>) {
    @Composable
    operator fun invoke() {
        // The dialog flag is cleared before vm.logout() is called, so the dialog closes however
        // logout then proceeds.
        TextButton(
            onClick = {
                showLogoutConfirm.value = false
                vm.logout()
            },
            content = LogoutConfirmLabel.content
        )
    }
}
