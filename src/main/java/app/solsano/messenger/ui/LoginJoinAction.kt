/*
 * Bundles routeEnrollmentQr with its model, input text and three state holders as a no-argument
 * function object that returns whatever that call returns.
 */
package app.solsano.messenger.ui

import androidx.compose.runtime.MutableState

internal class LoginJoinAction(private val model: AppViewModel, private val text: String, private val busy: MutableState<Boolean>, private val pending: MutableState<PendingEnrollmentQr?>, private val error: MutableState<String?>) : () -> Any? { override fun invoke() = routeEnrollmentQr(model, text, busy, pending, error) }
