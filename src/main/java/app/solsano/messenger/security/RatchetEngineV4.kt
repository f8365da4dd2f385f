/*
 * Sets up and advances a two-party message ratchet whose state lives in immutable RatchetV4State
 * copies. initiatorState and responderState run the same four Diffie-Hellman exchanges from
 * opposite sides, so both derive the same root key and crossed send/receive chains. Before
 * sending, performPendingSendRatchet replaces the local ratchet key once. On a new remote key,
 * receiveRatchet performs two root steps. Each message advances a chain by HMAC: encrypt prefixes
 * the sender index, and decryptWithGap or skipTo derive keys for skipped indices so they can be
 * decrypted later with decryptWithMessageKey.
 */
package app.solsano.messenger.security

object RatchetEngineV4 {
    fun initiatorState(
        localIdentityPrivateB64: String,
        ephemeralPrivateB64: String,
        localEphemeralPublicB64: String,
        remoteIdentityPublicB64: String,
        remoteSignedPreKeyPublicB64: String,
        remoteOneTimePreKeyPublicB64: String?,
        sessionId: String
    ): RatchetV4State {
        // The DH outputs are joined in a fixed order, and responderState must use that same order.
        // With no one-time prekey the fourth part is empty and only three outputs are joined.
        val material = bootstrapMaterial(localIdentityPrivateB64, ephemeralPrivateB64, remoteIdentityPublicB64, remoteSignedPreKeyPublicB64, remoteOneTimePreKeyPublicB64)
        // The root key comes from HKDF with a 32-byte zero salt. The initiator sends on chain A
        // and receives on chain B.
        val root = CryptoPrimitives.hkdf(material, ByteArray(32), "Solsano-v4-X3DH", 32)
        return RatchetV4State(
            rootKeyB64 = CryptoPrimitives.b64(root),
            sendChainB64 = CryptoPrimitives.b64(CryptoPrimitives.hkdf(root, ByteArray(32), "Solsano-v4-initial-A", 32)),
            recvChainB64 = CryptoPrimitives.b64(CryptoPrimitives.hkdf(root, ByteArray(32), "Solsano-v4-initial-B", 32)),
            sendCount = 0,
            recvCount = 0,
            localRatchetPrivateB64 = ephemeralPrivateB64,
            localRatchetPublicB64 = localEphemeralPublicB64,
            remoteRatchetPublicB64 = remoteSignedPreKeyPublicB64,
            sessionId = sessionId,
            pendingSendRatchet = false
        )
    }

    fun responderState(
        localIdentityPrivateB64: String,
        localSignedPreKeyPrivateB64: String,
        localSignedPreKeyPublicB64: String,
        localOneTimePreKeyPrivateB64: String?,
        remoteIdentityPublicB64: String,
        remoteEphemeralPublicB64: String,
        sessionId: String
    ): RatchetV4State {
        // Each exchange pairs the same two key pairs as the matching step in bootstrapMaterial,
        // with private and public roles swapped. So dh1 to dh4 equal the initiator's bytes,
        // provided the same one-time prekey is present on both sides.
        val dh1 = CryptoPrimitives.ecdh(localSignedPreKeyPrivateB64, remoteIdentityPublicB64)
        val dh2 = CryptoPrimitives.ecdh(localIdentityPrivateB64, remoteEphemeralPublicB64)
        val dh3 = CryptoPrimitives.ecdh(localSignedPreKeyPrivateB64, remoteEphemeralPublicB64)
        val dh4 = localOneTimePreKeyPrivateB64?.let { CryptoPrimitives.ecdh(it, remoteEphemeralPublicB64) } ?: ByteArray(0)
        val root = CryptoPrimitives.hkdf(dh1 + dh2 + dh3 + dh4, ByteArray(32), "Solsano-v4-X3DH", 32)
        val senderChain = CryptoPrimitives.hkdf(root, ByteArray(32), "Solsano-v4-initial-A", 32)
        val receiverChain = CryptoPrimitives.hkdf(root, ByteArray(32), "Solsano-v4-initial-B", 32)
        // The responder's chains mirror the initiator's: it sends on B and receives on A.
        return RatchetV4State(
            rootKeyB64 = CryptoPrimitives.b64(root),
            sendChainB64 = CryptoPrimitives.b64(receiverChain),
            recvChainB64 = CryptoPrimitives.b64(senderChain),
            sendCount = 0,
            recvCount = 0,
            localRatchetPrivateB64 = localSignedPreKeyPrivateB64,
            localRatchetPublicB64 = localSignedPreKeyPublicB64,
            remoteRatchetPublicB64 = remoteEphemeralPublicB64,
            sessionId = sessionId,
            pendingSendRatchet = true
        )
    }

    private fun bootstrapMaterial(
        localIdentityPrivateB64: String,
        localEphemeralPrivateB64: String,
        peerIdentityPublicB64: String,
        peerSignedPrekeyPublicB64: String,
        peerOneTimePrekeyPublicB64: String?
    ): ByteArray {
        val dh1 = CryptoPrimitives.ecdh(localIdentityPrivateB64, peerSignedPrekeyPublicB64)
        val dh2 = CryptoPrimitives.ecdh(localEphemeralPrivateB64, peerIdentityPublicB64)
        val dh3 = CryptoPrimitives.ecdh(localEphemeralPrivateB64, peerSignedPrekeyPublicB64)
        val dh4 = peerOneTimePrekeyPublicB64?.let { CryptoPrimitives.ecdh(localEphemeralPrivateB64, it) } ?: ByteArray(0)
        return dh1 + dh2 + dh3 + dh4
    }

    // Derives a new root key (first half) and a new chain key (second half).
    private fun kdfRoot(root: ByteArray, dh: ByteArray): Pair<ByteArray, ByteArray> {
        // One 64-byte HKDF output is split so both keys come from a single root step.
        val out = CryptoPrimitives.hkdf(root + dh, ByteArray(32), "Solsano-v4-root-step", 64)
        return out.copyOfRange(0, 32) to out.copyOfRange(32, 64)
    }

    fun performPendingSendRatchet(state: RatchetV4State): RatchetV4State {
        // Returns the same state when no ratchet is pending, so it can be called before every
        // send.
        if (!state.pendingSendRatchet) return state
        val newLocal = CryptoPrimitives.generateP256()
        // The peer derives the same dh from its stored ratchet private key and the new public key,
        // and then feeds it to kdfRoot in receiveRatchet.
        val dh = CryptoPrimitives.ecdh(newLocal.privateB64, state.remoteRatchetPublicB64)
        val next = kdfRoot(CryptoPrimitives.unb64(state.rootKeyB64), dh)
        return state.copy(
            rootKeyB64 = CryptoPrimitives.b64(next.first),
            sendChainB64 = CryptoPrimitives.b64(next.second),
            sendCount = 0,
            previousSendCount = state.sendCount,
            localRatchetPrivateB64 = newLocal.privateB64,
            localRatchetPublicB64 = newLocal.publicB64,
            pendingSendRatchet = false
        )
    }

    data class SkipStep(val state: RatchetV4State, val skipped: List<Pair<Int, ByteArray>>)
    data class ReceiveStep(val plaintext: String, val state: RatchetV4State, val skipped: List<Pair<Int, ByteArray>>)

    /**
     * Two root steps run in turn. The first uses the old local key with the new remote key and
     * yields the receive chain. The second uses a fresh local key and yields the send chain. The
     * next step must start from send.first, so that result becomes the stored root.
     */
    fun receiveRatchet(state: RatchetV4State, newRemoteRatchetPublicB64: String): RatchetV4State {
        val recvDh = CryptoPrimitives.ecdh(state.localRatchetPrivateB64, newRemoteRatchetPublicB64)
        val recv = kdfRoot(CryptoPrimitives.unb64(state.rootKeyB64), recvDh)
        val newLocal = CryptoPrimitives.generateP256()
        val sendDh = CryptoPrimitives.ecdh(newLocal.privateB64, newRemoteRatchetPublicB64)
        val send = kdfRoot(recv.first, sendDh)
        return state.copy(
            rootKeyB64 = CryptoPrimitives.b64(send.first),
            recvChainB64 = CryptoPrimitives.b64(recv.second),
            sendChainB64 = CryptoPrimitives.b64(send.second),
            recvCount = 0,
            sendCount = 0,
            previousSendCount = state.sendCount,
            remoteRatchetPublicB64 = newRemoteRatchetPublicB64,
            localRatchetPrivateB64 = newLocal.privateB64,
            localRatchetPublicB64 = newLocal.publicB64,
            pendingSendRatchet = false
        )
    }

    /**
     * Moves the receive chain forward to targetCount without decrypting. For example, with
     * recvCount 3 and target 6, keys for indices 3, 4 and 5 are returned and recvCount becomes 6.
     * If the target is at or below recvCount, nothing changes.
     */
    fun skipTo(state: RatchetV4State, targetCount: Int, maxGap: Int = 64): SkipStep {
        if (targetCount <= state.recvCount) return SkipStep(state, emptyList())
        // Gaps above maxGap throw IllegalArgumentException rather than deriving an unbounded
        // number of keys.
        require(targetCount - state.recvCount <= maxGap) { "previous chain gap too large" }
        var chain = CryptoPrimitives.unb64(state.recvChainB64 ?: error("missing receive chain"))
        val skipped = mutableListOf<Pair<Int, ByteArray>>()
        var index = state.recvCount
        // Keep the message keys of skipped indices so late messages can still be decrypted.
        while (index < targetCount) {
            // The message key and the next chain key come from the same chain key under different
            // HMAC labels. This matches encrypt, so indices line up.
            skipped += index to CryptoPrimitives.hmac(chain, "msg".toByteArray())
            chain = CryptoPrimitives.hmac(chain, "next".toByteArray())
            index += 1
        }
        return SkipStep(state.copy(recvChainB64 = CryptoPrimitives.b64(chain), recvCount = targetCount), skipped)
    }

    /**
     * Meant for keys returned in a skipped list, where the index prefix has already been removed
     * by the caller.
     */
    fun decryptWithMessageKey(key: ByteArray, bodyWithoutIndex: String, aad: String): String {
        val pt = CryptoPrimitives.aesGcmDecrypt(key, bodyWithoutIndex, aad.toByteArray())
        return pt.toString(Charsets.UTF_8)
    }

    data class Step(val ciphertext: String, val state: RatchetV4State)

    fun encrypt(state: RatchetV4State, plaintext: String, aad: String): Step {
        val chain = CryptoPrimitives.unb64(state.sendChainB64 ?: error("missing send chain"))
        val mk = CryptoPrimitives.hmac(chain, "msg".toByteArray())
        val next = CryptoPrimitives.hmac(chain, "next".toByteArray())
        val ciphertext = CryptoPrimitives.aesGcmEncrypt(mk, plaintext.toByteArray(), aad.toByteArray())
        // Output format: "<messageIndex>:<ciphertext>"
        return Step(state.sendCount.toString() + ":" + ciphertext, state.copy(sendChainB64 = CryptoPrimitives.b64(next), sendCount = state.sendCount + 1))
    }

    fun decryptWithGap(state: RatchetV4State, packed: String, aad: String, maxGap: Int = 64): ReceiveStep {
        // limit = 2 splits only at the first colon, so any later colons stay in the ciphertext. A
        // non-numeric prefix makes toInt throw.
        val parts = packed.split(":", limit = 2)
        require(parts.size == 2)
        val messageIndex = parts[0].toInt()
        // An index below recvCount is refused here. That message must be decrypted with a stored
        // skipped key instead.
        require(messageIndex >= state.recvCount)
        require(messageIndex - state.recvCount <= maxGap) { "message gap too large" }
        var chain = CryptoPrimitives.unb64(state.recvChainB64 ?: error("missing receive chain"))
        val skipped = mutableListOf<Pair<Int, ByteArray>>()
        var index = state.recvCount
        // For example, with recvCount 2 and index 5, keys for 2, 3 and 4 are collected and index 5
        // is decrypted. recvCount then becomes 6.
        while (index < messageIndex) {
            skipped += index to CryptoPrimitives.hmac(chain, "msg".toByteArray())
            chain = CryptoPrimitives.hmac(chain, "next".toByteArray())
            index += 1
        }
        val mk = CryptoPrimitives.hmac(chain, "msg".toByteArray())
        val next = CryptoPrimitives.hmac(chain, "next".toByteArray())
        val plain = CryptoPrimitives.aesGcmDecrypt(mk, parts[1], aad.toByteArray())
        // The caller's state object is never modified. If decryption throws before this line, the
        // caller still holds the earlier state.
        return ReceiveStep(plain.toString(Charsets.UTF_8), state.copy(recvChainB64 = CryptoPrimitives.b64(next), recvCount = messageIndex + 1), skipped)
    }
}
