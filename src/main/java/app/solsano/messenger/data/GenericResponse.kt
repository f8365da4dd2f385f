/*
 * Both fields default to null, so either may be left out when constructed.
 */
package app.solsano.messenger.data

data class GenericResponse(
    val ok: Boolean? = null,
    val error: String? = null
)
