/*
 * Wraps an AppViewModel as a zero-argument function. Calling it runs confirmPeerKeyChange on that
 * model.
 */
package app.solsano.messenger.ui

import kotlin.jvm.internal.FunctionReferenceImpl

private class ConfirmPeerKeyChangeAction(
    model: AppViewModel,
) : FunctionReferenceImpl(0, model, AppViewModel::class.java, "confirmPeerKeyChange", "confirmPeerKeyChange()V", 0),
    Function0<Unit> {
    override fun invoke() {
        (receiver as AppViewModel).confirmPeerKeyChange()
    }
}
