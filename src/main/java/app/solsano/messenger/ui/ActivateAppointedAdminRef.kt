/*
 * Exposes the view model's appointed-admin activation as a function object forwarding the account
 * password, the Master PIN and a completion callback.
 */
package app.solsano.messenger.ui

internal class ActivateAppointedAdminRef(
    private val viewModel: AppViewModel
) : (String, String, (Boolean, String) -> Unit) -> Unit {
    override fun invoke(password: String, masterPin: String, onDone: (Boolean, String) -> Unit) {
        viewModel.activateAppointedAdmin(password, masterPin, onDone)
    }
}
