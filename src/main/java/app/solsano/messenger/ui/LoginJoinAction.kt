/*
 * Bundles loginJoinLambda with its model, input text and three state holders as a no-argument
 * function object that returns whatever that call returns.
 */
package app.solsano.messenger.ui

import androidx.compose.runtime.MutableState

class LoginJoinAction(private val model: AppViewModel, private val text: String, private val busy: MutableState<*>, private val active: MutableState<*>, private val error: MutableState<*>) : () -> Any? { override fun invoke() = loginJoinLambda(model, text, busy, active, error) }
