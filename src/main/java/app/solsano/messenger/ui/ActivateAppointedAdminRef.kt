/*
 * Exposes the view model's appointed-admin activation as a function object forwarding id, PIN and
 * completion callback.
 */
package app.solsano.messenger.ui

internal class ActivateAppointedAdminRef(
    private val viewModel: AppViewModel
) : (String, String, (Boolean, String) -> Unit) -> Unit {
    override fun invoke(id: String, pin: String, onDone: (Boolean, String) -> Unit) {
        viewModel.activateAppointedAdmin(id, pin, onDone)
    }
}
