/*
 * Callable wrapper that passes the room id, master value and callback on to the view model's
 * owner-admin activation.
 */
package app.solsano.messenger.ui

internal class ActivateOwnerAdminAction(private val viewModel: AppViewModel) {
    operator fun invoke(roomId: String, master: String, onResult: (Boolean, String?) -> Unit) {
        viewModel.activateOwnerAdmin(
            roomId, master,
            onResult,
        )
    }
}
