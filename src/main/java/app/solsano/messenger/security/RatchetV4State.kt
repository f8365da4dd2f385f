/*
 * Ratchet state where keys and session id are required but both chains may be null;
 * pendingSendRatchet defaults to false.
 */
package app.solsano.messenger.security

data class RatchetV4State(
    val rootKeyB64: String,
    val sendChainB64: String?,
    val recvChainB64: String?,
    val sendCount: Int,
    val recvCount: Int,
    val localRatchetPrivateB64: String,
    val localRatchetPublicB64: String,
    val remoteRatchetPublicB64: String,
    val previousSendCount: Int = 0,
    val sessionId: String,
    val pendingSendRatchet: Boolean = false
)
