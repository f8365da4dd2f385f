/*
 * Callable wrapper that passes the room id, master value and callback on to the view model's
 * appointed-admin activation, unchanged.
 */
package app.solsano.messenger.ui

internal class ActivateAppointedAdminAction(private val viewModel: AppViewModel) {
    operator fun invoke(roomId: String, master: String, onResult: (Boolean, String?) -> Unit) {
        viewModel.activateAppointedAdmin(
            roomId, master,
            onResult,
        )
    }
}
