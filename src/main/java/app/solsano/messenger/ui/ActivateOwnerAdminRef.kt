/*
 * Exposes the view model's owner-admin activation as a function object taking the account
 * password, the Master PIN and a completion callback.
 */
package app.solsano.messenger.ui

internal class ActivateOwnerAdminRef(
    private val viewModel: AppViewModel
) : (String, String, (Boolean, String) -> Unit) -> Unit {
    override fun invoke(password: String, masterPin: String, onDone: (Boolean, String) -> Unit) {
        viewModel.activateOwnerAdmin(password, masterPin, onDone)
    }
}
