/*
 * Turns plaintext into a set of per-device JSON envelopes for a peer and back again, using either
 * a v4 ratchet or an older v3 ratchet. Sending looks the peer up through the API, checks each
 * device's signed pre-key and stable identity, loads or bootstraps one session per recipient
 * device, encrypts, and stores the advanced state before adding the envelope. Receiving picks the
 * envelope addressed to this device, builds a responder session from the init block when no stored
 * session matches, then advances it and keeps skipped message keys for out-of-order delivery. A
 * vault marker makes the next send discard existing sessions, and the trust methods replace pinned
 * identities and drop sessions so the next exchange starts over.
 */
package app.solsano.messenger.security

import android.content.Context
import app.solsano.messenger.data.PeerPrekeyDevice
import app.solsano.messenger.data.SConnectApi
import org.json.JSONArray
import org.json.JSONObject
import java.security.MessageDigest
import java.util.UUID

/**
 * Keeps nothing between calls except the API handle and the stores below, so all session,
 * skipped-key and trust state is read and written through those stores on every call.
 */
class MessageCryptoCoordinator(
    context: Context,
    private val api: SConnectApi,
) {
    /**
     * Sessions and skipped keys are keyed by remote device id, while trust is checked per peer
     * address through evaluateStable and updated per device id through trustReplacement.
     */
    private val identityStore = DeviceIdentityStore(context)
    private val sessions = SessionStoreCrypto(context)
    private val skipped = SkippedKeyStore(context)
    private val trust = IdentityTrustStore(context)
    private val vault = LocalVault(context)

    // Vault key derived from the normalized peer address, so the address itself is not stored.
    private fun resetMarker(peerAddress: String): String {
        // Trimming and lowercasing first means that " Peer@Host " and "peer@host" share one
        // marker.
        val peer = peerAddress.trim().lowercase()
        val digest = MessageDigest.getInstance("SHA-256").digest(peer.toByteArray())
        val hex = digest.joinToString("") { "%02x".format(it) }
        return "session_reset_v1_$hex"
    }

    fun requestFreshSession(peerAddress: String) {
        // Only the presence of the entry matters, because freshSessionRequested checks for
        // non-null and never reads the stored byte.
        vault.put(resetMarker(peerAddress), byteArrayOf(1))
    }

    private fun freshSessionRequested(peerAddress: String): Boolean =
        vault.get(resetMarker(peerAddress)) != null

    private fun clearFreshSessionRequest(peerAddress: String) {
        // Called only after every envelope of a send has been built, so a send that throws partway
        // leaves the request in place for the next attempt.
        vault.delete(resetMarker(peerAddress))
    }

    /**
     * Runs the same signature and stable-identity checks as encryptForPeer but reports the results
     * instead of throwing.
     */
    suspend fun peerSecurityInfo(peerAddress: String): PeerSecurityInfo {
        val peer = api.findUser(peerAddress)
        val bundle = api.peerPrekeys(peer.user_id)
        val devices = bundle.devices

        var allSigned = true
        var changedAny = false
        // With no devices the result is keyTransparency false, identityChanged false, a null
        // safety number and deviceCount 0.
        if (devices.isEmpty()) {
            allSigned = false
        } else {
            // The loop stops at the first device that fails its signature check or shows a changed
            // identity, so devices after that one are not evaluated.
            for (dev in devices) {
                val signed = CryptoPrimitives.verify(dev.identity_key, dev.signed_prekey, dev.signed_prekey_signature)
                val evaluation = trust.evaluateStable(peerAddress, dev.identity_key)
                if (evaluation.changed) changedAny = true
                if (!signed || evaluation.changed) {
                    allSigned = false
                    break
                }
            }
        }
        
        // Only the first device's identity key goes into the safety number. Other devices of the
        // same peer do not affect it.
        val firstDev = devices.firstOrNull()
        val sn = if (firstDev != null) {
            SafetyNumber.calculate(identityStore.identityPublicB64(), firstDev.identity_key)
        } else {
            null
        }

        return PeerSecurityInfo(
            keyTransparency = allSigned,
            identityChanged = changedAny,
            safetyNumber = sn,
            deviceCount = devices.size
        )
    }

    /**
     * Any failing require aborts the whole send. Sessions for devices handled earlier in the loop
     * have already been stored with their advanced state.
     */
    suspend fun encryptForPeer(peerAddress: String, plaintext: String): String {
        val peer = api.findUser(peerAddress)
        val devices = api.peerPrekeys(peer.user_id).devices
        require(devices.isNotEmpty()) { "peer has no active cryptographic devices" }
        val local = identityStore.getOrCreate()
        val resetRequested = freshSessionRequested(peerAddress)
        // The v4 protocol is only used when every peer device supports it.
        val useV4 = devices.all { it.crypto_protocol_max >= 4 }
        
        val envArray = JSONArray()
        for (dev in devices) {
            // The signature and identity checks run for every device before its session is used,
            // even when a session already exists.
            require(CryptoPrimitives.verify(dev.identity_key, dev.signed_prekey, dev.signed_prekey_signature)) { "peer signed pre-key verification failed" }
            val evaluation = trust.evaluateStable(peerAddress, dev.identity_key)
            require(!evaluation.changed) { "peer identity key changed; manual verification required" }
            
            val aad: String
            val envJson: JSONObject
            var initJson: JSONObject? = null

            if (useV4) {
                // Deleting the stored session makes getV4 return null below, which forces a new
                // bootstrap with a new session id.
                if (resetRequested) sessions.deleteV4(dev.device_id)
                var st = sessions.getV4(dev.device_id)
                // A new session gets a fresh P-256 ephemeral key and a random session id. initJson
                // carries what decryptV4 needs to build the responder side, and the one-time
                // pre-key id may be null.
                if (st == null) {
                    val ek = CryptoPrimitives.generateP256()
                    val baseSessionId = UUID.randomUUID().toString()
                    st = RatchetEngineV4.initiatorState(
                        localIdentityPrivateB64 = identityStore.identityPrivateB64(),
                        ephemeralPrivateB64 = ek.privateB64,
                        localEphemeralPublicB64 = ek.publicB64,
                        remoteIdentityPublicB64 = dev.identity_key,
                        remoteSignedPreKeyPublicB64 = dev.signed_prekey,
                        remoteOneTimePreKeyPublicB64 = dev.one_time_prekey?.public_key,
                        sessionId = baseSessionId
                    )
                    initJson = JSONObject()
                        .put("sender_identity_key", local.identityPublicKey)
                        .put("sender_ephemeral_key", ek.publicB64)
                        .put("recipient_one_time_prekey_id", dev.one_time_prekey?.id)
                }
                // The pending send ratchet runs before every encryption, including right after a
                // new session has been built.
                st = RatchetEngineV4.performPendingSendRatchet(st)
                // The AAD binds the sender device, the recipient device and the session id.
                // decryptV4 rebuilds the same string from envelope fields in the same order, and
                // any difference makes decryption fail.
                aad = "Solsano-v4|${local.deviceId}|${dev.device_id}|${st.sessionId}"
                val enc = RatchetEngineV4.encrypt(st, plaintext, aad)
                // The state is stored right away so the next message continues from the advanced
                // chain.
                sessions.putV4(dev.device_id, enc.state)
                envJson = JSONObject()
                    .put("recipient_device_id", dev.device_id)
                    .put("sender_device_id", local.deviceId)
                    .put("session_id", enc.state.sessionId)
                    .put("sender_ratchet_key", enc.state.localRatchetPublicB64)
                    .put("previous_send_count", enc.state.previousSendCount)
                    .put("body", enc.ciphertext)
            } else {
                // The legacy path uses the separate v3 session store. Its session id is set
                // through copy, and its AAD leaves the session id out.
                if (resetRequested) sessions.delete(dev.device_id)
                var st = sessions.get(dev.device_id)
                if (st == null) {
                    val ek = CryptoPrimitives.generateP256()
                    val baseSessionId = UUID.randomUUID().toString()
                    st = RatchetEngine.initiatorState(
                        localIdentityPrivateB64 = identityStore.identityPrivateB64(),
                        ephemeralPrivateB64 = ek.privateB64,
                        localEphemeralPublicB64 = ek.publicB64,
                        remoteIdentityPublicB64 = dev.identity_key,
                        remoteSignedPreKeyPublicB64 = dev.signed_prekey,
                        remoteOneTimePreKeyPublicB64 = dev.one_time_prekey?.public_key,
                    ).copy(sessionId = baseSessionId)
                    initJson = JSONObject()
                        .put("sender_identity_key", local.identityPublicKey)
                        .put("sender_ephemeral_key", ek.publicB64)
                        .put("recipient_one_time_prekey_id", dev.one_time_prekey?.id)
                }
                aad = "SConnect-v3|${local.deviceId}|${dev.device_id}"
                val enc = RatchetEngine.encrypt(st, plaintext, aad)
                sessions.put(dev.device_id, enc.state)
                envJson = JSONObject()
                    .put("recipient_device_id", dev.device_id)
                    .put("sender_device_id", local.deviceId)
                    .put("session_id", enc.state.sessionId)
                    .put("sender_ratchet_key", enc.state.localRatchetPublicB64)
                    .put("previous_send_count", enc.state.previousSendCount)
                    .put("body", enc.ciphertext)
            }
            // The init block is attached only when the session was created in this call. Later
            // messages rely on the receiver's stored session.
            if (initJson != null) envJson.put("init", initJson)
            envArray.put(envJson)
        }
        // Cleared only after every device succeeds, so all of them are reset together.
        if (resetRequested) clearFreshSessionRequest(peerAddress)
        
        return JSONObject()
            .put("v", if (useV4) 4 else 3)
            .put("peer", peerAddress)
            .put("envelopes", envArray)
            .toString()
    }

    /**
     * A missing "v" reads as 0 and goes to decryptLegacy, which rejects it. A value of 5 goes to
     * decryptV4, which rejects anything but 4.
     */
    fun decryptFromPeer(peerAddress: String, wire: String): String {
        val json = JSONObject(wire)
        val version = json.optInt("v")
        return if (version >= 4) decryptV4(peerAddress, json) else decryptLegacy(peerAddress, json)
    }

    /**
     * Returns the first envelope whose recipient id matches and throws IllegalStateException when
     * none does.
     */
    private fun selectEnvelope(json: JSONObject, localDeviceId: String): JSONObject {
        val envelopes = json.getJSONArray("envelopes")
        for (i in 0 until envelopes.length()) {
            val envelope = envelopes.getJSONObject(i)
            if (envelope.getString("recipient_device_id") == localDeviceId) {
                return envelope
            }
        }
        error("no envelope for this device")
    }

    private fun decryptV4(peerAddress: String, json: JSONObject): String {
        require(json.optInt("v") == 4) { "unsupported crypto protocol" }
        val local = identityStore.getOrCreate()
        val envelope = selectEnvelope(json, local.deviceId)
        val senderDeviceId = envelope.getString("sender_device_id")
        val wireSessionId = envelope.getString("session_id")
        var st = sessions.getV4(senderDeviceId)
        var oneTimeId: String? = null

        // A differing session id means the sender started a new session, for example after a
        // reset, so the stored state is replaced by a fresh responder state.
        if (st == null || st.sessionId != wireSessionId) {
            val initJson = envelope.optJSONObject("init") ?: error("missing v4 session bootstrap")
            val senderIdentity = initJson.getString("sender_identity_key")
            // The identity check runs only when a session is built. Later messages on a stored
            // session are not re-checked.
            require(!trust.evaluateStable(peerAddress, senderIdentity).changed) { "sender identity key changed; manual verification required" }
            // An empty value or the literal text null counts as no one-time pre-key.
            oneTimeId = initJson.optString("recipient_one_time_prekey_id").takeIf { it.isNotBlank() && it != "null" }
            st = RatchetEngineV4.responderState(
                localIdentityPrivateB64 = identityStore.identityPrivateB64(),
                localSignedPreKeyPrivateB64 = identityStore.signedPreKeyPrivateB64(),
                localSignedPreKeyPublicB64 = local.signedPreKeyPublic,
                localOneTimePreKeyPrivateB64 = oneTimeId?.let { identityStore.oneTimePreKeyPrivateB64(it) },
                remoteIdentityPublicB64 = senderIdentity,
                remoteEphemeralPublicB64 = initJson.getString("sender_ephemeral_key"),
                sessionId = wireSessionId
            )
        }
        val senderKey = envelope.getString("sender_ratchet_key")
        val body = envelope.getString("body")
        // The body has the form "number:ciphertext". For "7:abc" the message number is 7, and
        // limit 2 keeps any further colons inside the ciphertext. A non-numeric prefix makes toInt
        // throw.
        val parts = body.split(":", limit = 2)
        require(parts.size == 2)
        val messageNumber = parts[0].toInt()
        val plaintextAad = "Solsano-v4|$senderDeviceId|${local.deviceId}|$wireSessionId"

        // Looks for a stored key under sender device, ratchet key and message number before
        // touching the session, so late messages from older chains can still be read.
        val skippedKey = skipped.takeV4(senderDeviceId, senderKey, messageNumber)
        if (skippedKey != null) {
            return RatchetEngineV4.decryptWithMessageKey(skippedKey, parts[1], plaintextAad)
        }

        // A new sender ratchet key means the chain moved on. Keys of the old chain up to
        // previous_send_count are saved under the old remote key before the receive ratchet
        // replaces it.
        if (senderKey != st.remoteRatchetPublicB64) {
            val previous = envelope.optInt("previous_send_count", 0)
            val oldRemote = st.remoteRatchetPublicB64
            val beforeRatchet = RatchetEngineV4.skipTo(st, previous)
            beforeRatchet.skipped.forEach { (n, k) -> skipped.putV4(senderDeviceId, oldRemote, n, k) }
            st = RatchetEngineV4.receiveRatchet(beforeRatchet.state, senderKey)
        }
        // A number below recvCount on the current chain can only be read with a saved key. Without
        // one, decryption throws.
        if (messageNumber < st.recvCount) {
            val key = skipped.takeV4(senderDeviceId, st.remoteRatchetPublicB64, messageNumber) ?: error("old v4 message key unavailable")
            return RatchetEngineV4.decryptWithMessageKey(key, parts[1], plaintextAad)
        }
        // Keys for numbers jumped over in the current chain are saved under the current remote
        // key.
        val step = RatchetEngineV4.decryptWithGap(st, body, plaintextAad)
        step.skipped.forEach { (n, k) -> skipped.putV4(senderDeviceId, st.remoteRatchetPublicB64, n, k) }
        // The state is saved and the one-time pre-key deleted only after decryption succeeds. A
        // throwing decrypt leaves both untouched.
        sessions.putV4(senderDeviceId, step.state)
        if (oneTimeId != null) {
            identityStore.deleteOneTimePreKey(oneTimeId)
        }
        return step.plaintext
    }

    private fun decryptLegacy(peerAddress: String, json: JSONObject): String {
        val version = json.optInt("v")
        require(version in 1..3)
        val local = identityStore.getOrCreate()
        val env = selectEnvelope(json, local.deviceId)
        val senderDeviceId = env.getString("sender_device_id")
        // The session id is optional here, so a stored session is replaced only when a non-null id
        // differs from the stored one.
        val wireSessionId = env.optString("session_id").takeIf { it.isNotBlank() && it != "null" }
        var st = sessions.get(senderDeviceId)
        var usedOneTimeId: String? = null
        if (st == null || (wireSessionId != null && st.sessionId != wireSessionId)) {
            val initJson = env.optJSONObject("init") ?: error("missing session bootstrap")
            val senderIdentity = initJson.getString("sender_identity_key")
            val evaluation = trust.evaluateStable(peerAddress, senderIdentity)
            require(!evaluation.changed) { "sender identity key changed; manual verification required" }
            usedOneTimeId = initJson.optString("recipient_one_time_prekey_id").takeIf { it.isNotBlank() && it != "null" }
            val ephemeral = initJson.getString("sender_ephemeral_key")
            st = RatchetEngine.responderState(
                localIdentityPrivateB64 = identityStore.identityPrivateB64(),
                localSignedPreKeyPrivateB64 = identityStore.signedPreKeyPrivateB64(),
                localSignedPreKeyPublicB64 = local.signedPreKeyPublic,
                localOneTimePreKeyPrivateB64 = usedOneTimeId?.let { identityStore.oneTimePreKeyPrivateB64(it) },
                remoteIdentityPublicB64 = senderIdentity,
                remoteEphemeralPublicB64 = ephemeral,
            ).copy(sessionId = wireSessionId)
        }
        val senderKey = env.optString("sender_ratchet_key").takeIf { it.isNotBlank() && it != "null" }
        // The legacy ratchet switches to a changed sender key without saving keys from the
        // previous chain.
        if (senderKey != null && senderKey != st.remoteRatchetPublicB64) {
            st = RatchetEngine.dhRatchetOnRemoteChange(st, senderKey)
        }
        val body = env.getString("body")
        val parts = body.split(":", limit = 2)
        require(parts.size == 2)
        val messageNumber = parts[0].toInt()
        val plaintextAad = "SConnect-v3|$senderDeviceId|${local.deviceId}"
        if (messageNumber < st.recvCount) {
            // Legacy skipped keys are looked up by sender device and message number only, with no
            // ratchet key.
            val mk = skipped.take(senderDeviceId, messageNumber) ?: error("old message key unavailable")
            return RatchetEngine.decryptWithMessageKey(mk, parts[1], plaintextAad)
        }
        val step = RatchetEngine.decryptWithGap(st, body, plaintextAad)
        step.skipped.forEach { (n, k) -> skipped.put(senderDeviceId, n, k) }
        sessions.put(senderDeviceId, step.state)
        if (usedOneTimeId != null) {
            identityStore.deleteOneTimePreKey(usedOneTimeId)
        }
        return step.plaintext
    }

    /**
     * Accepts the peer's current keys in both the per-address and per-device trust records and
     * drops both session kinds. An invalid signature throws, and devices handled before it stay
     * updated.
     */
    suspend fun trustCurrentPeerIdentity(peerAddress: String) {
        val peer = api.findUser(peerAddress)
        val bundle = api.peerPrekeys(peer.user_id)
        bundle.devices.forEach { dev ->
            require(CryptoPrimitives.verify(dev.identity_key, dev.signed_prekey, dev.signed_prekey_signature)) { "invalid signed pre-key" }
            trust.trustStableReplacement(peerAddress, dev.identity_key)
            trust.trustReplacement(dev.device_id, dev.identity_key)
            sessions.delete(dev.device_id)
            sessions.deleteV4(dev.device_id)
        }
    }

    /**
     * Updates only the per-device trust record, not the per-address record that encryptForPeer
     * checks through evaluateStable, and drops both session kinds for that device.
     */
    fun trustReplacement(device: PeerPrekeyDevice) {
        trust.trustReplacement(device.device_id, device.identity_key)
        sessions.delete(device.device_id)
        sessions.deleteV4(device.device_id)
    }
}
