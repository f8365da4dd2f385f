/*
 * Callable wrapper that passes the account password, Master PIN and callback on to the view model's
 * owner-admin activation.
 */
package app.solsano.messenger.ui

internal class ActivateOwnerAdminAction(private val viewModel: AppViewModel) {
    operator fun invoke(password: String, masterPin: String, onResult: (Boolean, String?) -> Unit) {
        viewModel.activateOwnerAdmin(
            password, masterPin,
            onResult,
        )
    }
}
