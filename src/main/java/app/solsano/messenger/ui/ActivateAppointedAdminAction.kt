/*
 * Callable wrapper that passes the account password, Master PIN and callback on to the view model's
 * appointed-admin activation, unchanged.
 */
package app.solsano.messenger.ui

internal class ActivateAppointedAdminAction(private val viewModel: AppViewModel) {
    operator fun invoke(password: String, masterPin: String, onResult: (Boolean, String?) -> Unit) {
        viewModel.activateAppointedAdmin(
            password, masterPin,
            onResult,
        )
    }
}
