/*
 * Holds an owner-phrase status reply: generation may be null, and the fingerprint defaults to
 * null.
 */
package app.solsano.messenger.data

data class OwnerPhraseStatusResponse(val ok: Boolean, val enrolled: Boolean, val generation: Int?, val recovery_key_fingerprint: String? = null)
