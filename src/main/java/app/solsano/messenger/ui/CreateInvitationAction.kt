/*
 * Function object that, when invoked, asks vm to create an invitation.
 */
package app.solsano.messenger.ui

internal class CreateInvitationAction(
    private val vm: AppViewModel,
) : () -> Unit {
    override fun invoke() = vm.createInvitation()
}
