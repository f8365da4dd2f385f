/*
 * Holds ratchet session values as Base64 strings plus send and receive counters; ratchet keys and
 * session id are optional and default to null.
 */
package app.solsano.messenger.security

data class RatchetState(
    val rootKeyB64: String,
    val sendChainB64: String,
    val recvChainB64: String,
    val sendCount: Int,
    val recvCount: Int,
    val localRatchetPrivateB64: String? = null,
    val localRatchetPublicB64: String? = null,
    val remoteRatchetPublicB64: String? = null,
    val previousSendCount: Int = 0,
    val sessionId: String? = null
)
