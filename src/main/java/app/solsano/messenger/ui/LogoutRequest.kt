/*
 * Makes the logout API call, wrapping its response or thrown exception in a Result.
 */
package app.solsano.messenger.ui

import app.solsano.messenger.data.GenericResponse

suspend fun AppViewModel.logoutRequest(): Result<GenericResponse> = runCatching {
    api.authV2Logout()
}
