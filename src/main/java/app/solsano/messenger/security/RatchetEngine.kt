/*
 * Implements a per-conversation message ratchet. A shared secret comes from several ECDH results
 * fed through HKDF. That secret gives a root key and two directional chain keys, one for sending
 * and one for receiving. Each message then steps its chain with HMAC to get a one-time AES-GCM
 * key. All functions are pure over RatchetState: each returns a new state, and the caller must
 * keep that state and pass it to the next call. Receive skips hand back the message keys they pass
 * over, so a late message can still be opened with decryptWithMessageKey.
 */
package app.solsano.messenger.security

/**
 * Ratchet engine:
 * - Symmetric chain ratchet.
 * - X3DH-style handshake for 1:1.
 * - DH ratchet hooks for forward secrecy on reply turns.
 * - Out-of-order decrypt support with bounded message-key skipping.
 */
object RatchetEngine {

    /**
     * Carries the wire form "index:body" together with the advanced sender state.
     */
    data class Step(
        val ciphertext: String,
        val state: RatchetState
    )

    /**
     * Besides the plaintext and new state, this lists (index, message key) pairs for messages
     * passed over, for later use with decryptWithMessageKey.
     */
    data class ReceiveStep(
        val plaintext: String,
        val state: RatchetState,
        val skipped: List<Pair<Int, ByteArray>>
    )

    /**
     * X3DH-lite initiator:
     * DH1: IKa · SPKb
     * DH2: EKa · IKb
     * DH3: EKa · SPKb
     * DH4: EKa · OPKb (optional)
     */
    fun initiatorState(
        localIdentityPrivateB64: String,
        ephemeralPrivateB64: String,
        localEphemeralPublicB64: String,
        remoteIdentityPublicB64: String,
        remoteSignedPreKeyPublicB64: String,
        remoteOneTimePreKeyPublicB64: String?
    ): RatchetState {
        val dh1 = CryptoPrimitives.ecdh(localIdentityPrivateB64, remoteSignedPreKeyPublicB64)
        val dh2 = CryptoPrimitives.ecdh(ephemeralPrivateB64, remoteIdentityPublicB64)
        val dh3 = CryptoPrimitives.ecdh(ephemeralPrivateB64, remoteSignedPreKeyPublicB64)
        /**
         * With no one-time prekey this adds an empty array, so the input is just three DH outputs;
         * both sides must agree on whether it was used.
         */
        val dh4 = if (remoteOneTimePreKeyPublicB64 == null) ByteArray(0) else CryptoPrimitives.ecdh(ephemeralPrivateB64, remoteOneTimePreKeyPublicB64)
        /**
         * Seeds the DH ratchet with this side's ephemeral pair and the peer's signed prekey, which
         * mirrors what responderState stores.
         */
        return derive(dh1 + dh2 + dh3 + dh4, initiator = true).copy(
            localRatchetPrivateB64 = ephemeralPrivateB64,
            localRatchetPublicB64 = localEphemeralPublicB64,
            remoteRatchetPublicB64 = remoteSignedPreKeyPublicB64
        )
    }

    /**
     * X3DH-lite responder, symmetric with initiator.
     */
    fun responderState(
        localIdentityPrivateB64: String,
        localSignedPreKeyPrivateB64: String,
        localSignedPreKeyPublicB64: String,
        localOneTimePreKeyPrivateB64: String?,
        remoteIdentityPublicB64: String,
        remoteEphemeralPublicB64: String
    ): RatchetState {
        val dh1 = CryptoPrimitives.ecdh(localSignedPreKeyPrivateB64, remoteIdentityPublicB64)
        val dh2 = CryptoPrimitives.ecdh(localIdentityPrivateB64, remoteEphemeralPublicB64)
        val dh3 = CryptoPrimitives.ecdh(localSignedPreKeyPrivateB64, remoteEphemeralPublicB64)
        val dh4 = if (localOneTimePreKeyPrivateB64 == null) ByteArray(0) else CryptoPrimitives.ecdh(localOneTimePreKeyPrivateB64, remoteEphemeralPublicB64)
        // The responder's ratchet pair is its signed prekey and its remote is the sender's
        // ephemeral key, the mirror of the initiator side.
        return derive(dh1 + dh2 + dh3 + dh4, initiator = false).copy(
            localRatchetPrivateB64 = localSignedPreKeyPrivateB64,
            localRatchetPublicB64 = localSignedPreKeyPublicB64,
            remoteRatchetPublicB64 = remoteEphemeralPublicB64
        )
    }

    private fun derive(material: ByteArray, initiator: Boolean): RatchetState {
        // Uses a 32-byte zero salt and a fixed label; both parties must use identical inputs to
        // reach the same root.
        val root = CryptoPrimitives.hkdf(material, ByteArray(32), "SConnect-v0.7-X3DH", 32)
        // Both chains come from one root under different labels. The initiator sends on A and
        // receives on B, and the responder does the reverse, so each send chain equals the peer's
        // receive chain.
        val chainAB = CryptoPrimitives.hkdf(root, ByteArray(32), "chain-A", 32)
        val chainBA = CryptoPrimitives.hkdf(root, ByteArray(32), "chain-B", 32)
        return RatchetState(
            rootKeyB64 = CryptoPrimitives.b64(root),
            sendChainB64 = CryptoPrimitives.b64(if (initiator) chainAB else chainBA),
            recvChainB64 = CryptoPrimitives.b64(if (initiator) chainBA else chainAB),
            sendCount = 0,
            recvCount = 0
        )
    }

    /**
     * DH ratchet skeleton run when peer sends a new DH ratchet pub.
     */
    fun dhRatchetOnRemoteChange(state: RatchetState, newRemoteRatchetPublicB64: String): RatchetState {
        // Throws IllegalStateException if the state never got a ratchet pair, for example one
        // built only by derive.
        val localPriv = state.localRatchetPrivateB64 ?: error("missing local ratchet private key")
        var root = CryptoPrimitives.unb64(state.rootKeyB64)
        // receive-chain derivation
        val dhRecv = CryptoPrimitives.ecdh(localPriv, newRemoteRatchetPublicB64)
        // The root is mixed twice in sequence, first with the receive DH and then with the send
        // DH, so swapping these steps changes every later key.
        root = CryptoPrimitives.hkdf(root + dhRecv, ByteArray(32), "root-recv", 32)
        val recvChain = CryptoPrimitives.hkdf(root, ByteArray(32), "recv-chain", 32)
        // generate fresh local ratchet key for our replies
        val newLocal = CryptoPrimitives.generateP256()
        val dhSend = CryptoPrimitives.ecdh(newLocal.privateB64, newRemoteRatchetPublicB64)
        root = CryptoPrimitives.hkdf(root + dhSend, ByteArray(32), "root-send", 32)
        val sendChain = CryptoPrimitives.hkdf(root, ByteArray(32), "send-chain", 32)

        // Both counters restart at 0 for the new chains, and previousSendCount keeps how many
        // messages went out on the old send chain.
        return state.copy(
            rootKeyB64 = CryptoPrimitives.b64(root),
            sendChainB64 = CryptoPrimitives.b64(sendChain),
            recvChainB64 = CryptoPrimitives.b64(recvChain),
            sendCount = 0,
            recvCount = 0,
            localRatchetPrivateB64 = newLocal.privateB64,
            localRatchetPublicB64 = newLocal.publicB64,
            remoteRatchetPublicB64 = newRemoteRatchetPublicB64,
            previousSendCount = state.sendCount
        )
    }

    fun encrypt(state: RatchetState, plaintext: String, aad: String): Step {
        val chain = CryptoPrimitives.unb64(state.sendChainB64)
        // Message key and next chain key come from the same chain key under different labels.
        // Passing the same state twice derives the same message key again.
        val messageKey = CryptoPrimitives.hmac(chain, "msg".toByteArray())
        val nextChain = CryptoPrimitives.hmac(chain, "next".toByteArray())
        val body = CryptoPrimitives.aesGcmEncrypt(messageKey, plaintext.toByteArray(), aad.toByteArray())
        return Step("${state.sendCount}:$body", state.copy(sendChainB64 = CryptoPrimitives.b64(nextChain), sendCount = state.sendCount + 1))
    }

    fun decryptWithGap(state: RatchetState, packed: String, aad: String, maxGap: Int = 64): ReceiveStep {
        val parts = packed.split(":", limit = 2)
        require(parts.size == 2)
        val idx = parts[0].toInt()
        // An index below recvCount fails here. Such messages must instead use a key saved from an
        // earlier skipped list.
        require(idx >= state.recvCount)
        require(idx - state.recvCount <= maxGap) { "message gap too large" }
        var chain = CryptoPrimitives.unb64(state.recvChainB64)
        var cur = state.recvCount
        val skipped = mutableListOf<Pair<Int, ByteArray>>()
        // For example, with recvCount 3 and packed "5:…", keys for indices 3 and 4 go to skipped,
        // index 5 decrypts, and recvCount becomes 6.
        while (cur < idx) {
            val mk = CryptoPrimitives.hmac(chain, "msg".toByteArray())
            skipped.add(cur to mk)
            chain = CryptoPrimitives.hmac(chain, "next".toByteArray())
            cur++
        }
        val messageKey = CryptoPrimitives.hmac(chain, "msg".toByteArray())
        val nextChain = CryptoPrimitives.hmac(chain, "next".toByteArray())
        // If decryption throws, no new state is returned, so the caller's old state stays valid.
        val plain = String(CryptoPrimitives.aesGcmDecrypt(messageKey, parts[1], aad.toByteArray()))
        return ReceiveStep(
            plaintext = plain,
            state = state.copy(recvChainB64 = CryptoPrimitives.b64(nextChain), recvCount = idx + 1),
            skipped = skipped
        )
    }

    /**
     * The body here is the text after the colon in the packed message, and the key is one taken
     * from a ReceiveStep skipped list.
     */
    fun decryptWithMessageKey(key: ByteArray, bodyWithoutIndex: String, aad: String): String {
        return String(CryptoPrimitives.aesGcmDecrypt(key, bodyWithoutIndex, aad.toByteArray()))
    }
}
