/*
 * Dismiss button for the same logout dialog: it only clears showLogoutConfirm and never calls into
 * the view model.
 */
package app.solsano.messenger.ui

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class SettingsCancelButton(private val showLogoutConfirm: MutableState<Boolean>) {
    @Composable
    operator fun invoke() {
        TextButton(
            onClick = { showLogoutConfirm.value = false },
            content = LogoutCancelLabel.content
        )
    }
}
