/*
 * Exposes the view model's owner-admin activation as a function object taking id, PIN and
 * completion callback.
 */
package app.solsano.messenger.ui

internal class ActivateOwnerAdminRef(
    private val viewModel: AppViewModel
) : (String, String, (Boolean, String) -> Unit) -> Unit {
    override fun invoke(id: String, pin: String, onDone: (Boolean, String) -> Unit) {
        viewModel.activateOwnerAdmin(id, pin, onDone)
    }
}
