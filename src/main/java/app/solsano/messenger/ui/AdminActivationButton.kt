/*
 * Button that checks the typed Master PIN through AppLockManager. On success it closes the
 * authorize dialog, clears any error and runs onAdminActivated. On failure it only sets an error
 * message.
 */
package app.solsano.messenger.ui

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import app.solsano.messenger.security.AppLockManager

internal class AdminActivationButton(
    private val lock: AppLockManager,
    private val onAdminActivated: () -> Unit,
    private val typedMaster: MutableState<String>,
    private val showMasterAuthorize: MutableState<Boolean>,
    private val masterError: MutableState<String?>
) {
    @Composable
    operator fun invoke() {
        TextButton(
            onClick = {
                // Any failure while checking the PIN counts as a wrong PIN
                val ok = runCatching {
                    lock.authorizeMasterForAdmin(typedMaster.value)
                }.getOrDefault(false)
                typedMaster.value = ""
                if (ok) {
                    // typedMaster is emptied before this branch runs, so both outcomes leave the
                    // field blank for the next attempt.
                    showMasterAuthorize.value = false
                    masterError.value = null
                    onAdminActivated()
                } else {
                    // The dialog stays open on failure, so the user can retry with the error
                    // shown.
                    masterError.value = "Неверный Master PIN"
                }
            },
            content = ConfirmButtonLabel.content
        )
    }
}
