/*
 * Checks MessageCryptoCoordinator's wire rules under Robolectric against a peer played in memory
 * with the ratchet engines: this device reads the peer's v4 messages in any order (skipped keys)
 * and uses up the one-time pre-key; a send reaches the peer's device; a peer bundle whose
 * signed pre-key signature was tampered with is reported and refused; a send makes one envelope
 * per peer device (v3 for all when one device lacks v4), and a receive opens the envelope
 * addressed to this device among others and refuses a message that has none for it.
 */
package app.solsano.messenger.security

import app.solsano.messenger.data.OneTimePrekeyDto
import app.solsano.messenger.data.PeerPrekeyDevice
import app.solsano.messenger.data.PeerPrekeyResponse
import app.solsano.messenger.data.SConnectApi
import app.solsano.messenger.data.UserLookupResponse
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.lang.reflect.Proxy

/**
 * Robolectric supplies the application context that PinBoundLocalKeys, PrekeyManager and the
 * stores below are built on.
 */
@RunWith(RobolectricTestRunner::class)
class MessageCryptoCoordinatorTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * The peer's key pairs are made fresh for each test instance, and their private halves let the
     * test act as the peer with the ratchet engines directly.
     */
    private val peerIdentity = CryptoPrimitives.generateP256()
    private val peerSignedPreKey = CryptoPrimitives.generateP256()

    @Before fun unlock() = PinBoundLocalKeys.initialize(context, "12345678")
    @After fun lock() = PinBoundLocalKeys.lock()

    /** Answers findUser and peerPrekeys only, with the given peer devices. */
    private fun api(vararg devices: PeerPrekeyDevice) = Proxy.newProxyInstance(
        SConnectApi::class.java.classLoader, arrayOf(SConnectApi::class.java)
    ) { _, method, _ ->
        when (method.name) {
            "findUser" -> UserLookupResponse("server", "peer-user", "peer@host")
            "peerPrekeys" -> PeerPrekeyResponse(devices.toList())
            else -> error("not used: ${method.name}")
        }
    } as SConnectApi

    /**
     * By default the signature is made by the peer identity over the signed pre-key, so it
     * verifies. Tests override the signature to tamper with it, the id to list several devices,
     * and the protocol to 3 to force the v3 path.
     */
    private fun peerDevice(
        signature: String = CryptoPrimitives.sign(peerIdentity.privateB64, peerSignedPreKey.publicB64),
        id: String = "peer-device",
        protocol: Int = 4,
    ) = PeerPrekeyDevice(id, peerIdentity.publicB64, peerSignedPreKey.publicB64, signature, null, protocol)

    @Test fun incomingV4MessagesOpenInAnyOrderAndUseUpTheOneTimePreKey() {
        // This device publishes a bundle with one one-time pre-key, and the peer opens a v4
        // session to that bundle as initiator.
        val bundle = PrekeyManager(context).buildBundle(oneTimeCount = 1)
        val otp = bundle.one_time_prekeys.single()
        val ek = CryptoPrimitives.generateP256()
        // The variable is reassigned because each encrypt returns the advanced sender state in
        // step.state.
        var sender = RatchetEngineV4.initiatorState(
            localIdentityPrivateB64 = peerIdentity.privateB64,
            ephemeralPrivateB64 = ek.privateB64,
            localEphemeralPublicB64 = ek.publicB64,
            remoteIdentityPublicB64 = bundle.identity_key,
            remoteSignedPreKeyPublicB64 = bundle.signed_prekey,
            remoteOneTimePreKeyPublicB64 = otp.public_key,
            sessionId = "session-1"
        )
        // The AAD is "Solsano-v4|sender device|recipient device|session". The coordinator has to
        // build the same string on receive, or every message fails to open.
        val wires = (0..2).map { i ->
            val step = RatchetEngineV4.encrypt(sender, "сообщение $i", "Solsano-v4|peer-device|${bundle.device_id}|session-1")
            sender = step.state
            val envelope = JSONObject().put("recipient_device_id", bundle.device_id).put("sender_device_id", "peer-device")
                .put("session_id", "session-1").put("sender_ratchet_key", ek.publicB64).put("previous_send_count", 0)
                .put("body", step.ciphertext)
            // Only message 0 carries init, with the peer's identity key, ephemeral key and the id
            // of the one-time pre-key it used. It is delivered first, so the receiving session is
            // built from it.
            if (i == 0) envelope.put("init", JSONObject().put("sender_identity_key", peerIdentity.publicB64)
                .put("sender_ephemeral_key", ek.publicB64).put("recipient_one_time_prekey_id", otp.id))
            JSONObject().put("v", 4).put("peer", "me").put("envelopes", JSONArray().put(envelope)).toString()
        }
        // No peer devices are needed here, because receiving does not fetch a pre-key bundle.
        val coordinator = MessageCryptoCoordinator(context, api())
        // The order 0, 2, 1 opens the session on 0, stores the key for 1 as skipped while opening
        // 2, and then opens 1 from that stored key.
        for (i in listOf(0, 2, 1)) assertEquals("сообщение $i", coordinator.decryptFromPeer("peer@host", wires[i]))
        // Once the init message is handled, the private half of the one-time pre-key is gone from
        // DeviceIdentityStore.
        assertNull(DeviceIdentityStore(context).oneTimePreKeyPrivateB64(otp.id))
        // A message key opens one message only.
        val replay = runCatching { coordinator.decryptFromPeer("peer@host", wires[1]) }.exceptionOrNull()
        // The skipped key for message 1 was taken when message 1 first opened, so the replay finds
        // no key.
        assertEquals("old v4 message key unavailable", replay?.message)
    }

    @Test fun sendReachesPeerDeviceAndTamperedSignatureIsRefused() = runBlocking {
        // The wire is JSON with a version in v and one envelope per peer device in envelopes.
        val wire = JSONObject(MessageCryptoCoordinator(context, api(peerDevice())).encryptForPeer("peer@host", "привет"))
        assertEquals(4, wire.getInt("v"))
        val envelope = wire.getJSONArray("envelopes").getJSONObject(0)
        val init = envelope.getJSONObject("init")
        // The test plays the peer's device and builds its responder state from its own private
        // keys plus the two public keys in the envelope's init. No one-time pre-key is passed,
        // matching the device that peerDevice() describes.
        val receiver = RatchetEngineV4.responderState(
            localIdentityPrivateB64 = peerIdentity.privateB64,
            localSignedPreKeyPrivateB64 = peerSignedPreKey.privateB64,
            localSignedPreKeyPublicB64 = peerSignedPreKey.publicB64,
            localOneTimePreKeyPrivateB64 = null,
            remoteIdentityPublicB64 = init.getString("sender_identity_key"),
            remoteEphemeralPublicB64 = init.getString("sender_ephemeral_key"),
            sessionId = envelope.getString("session_id")
        )
        // The peer rebuilds the AAD with its own id, "peer-device", as recipient. This matches the
        // layout the coordinator used when sending.
        val aad = "Solsano-v4|${envelope.getString("sender_device_id")}|peer-device|${envelope.getString("session_id")}"
        assertEquals("привет", RatchetEngineV4.decryptWithGap(receiver, envelope.getString("body"), aad).plaintext)

        // The signature covers the right pre-key but is made by a freshly generated key, so it
        // does not verify against peerIdentity.
        val tampered = peerDevice(CryptoPrimitives.sign(CryptoPrimitives.generateP256().privateB64, peerSignedPreKey.publicB64))
        val coordinator = MessageCryptoCoordinator(context, api(tampered))
        // A failed signature is reported as false here rather than thrown, which is the behaviour
        // SignatureCheckTest pins down for verify.
        assertFalse(coordinator.peerSecurityInfo("peer@host").keyTransparency)
        val refused = runCatching { coordinator.encryptForPeer("peer@host", "x") }.exceptionOrNull()
        assertEquals("peer signed pre-key verification failed", refused?.message)
    }

    @Test fun oneEnvelopePerPeerDeviceAndV3UnlessAllHaveV4() = runBlocking {
        // Two devices are offered: "phone" at protocol 4 and "tablet" at protocol 3.
        val mixed = JSONObject(MessageCryptoCoordinator(context, api(peerDevice(id = "phone"), peerDevice(id = "tablet", protocol = 3)))
            .encryptForPeer("peer@host", "x"))
        // One v3 device is enough to put the whole wire on version 3.
        assertEquals(3, mixed.getInt("v"))
        val envelopes = mixed.getJSONArray("envelopes").let { a -> List(a.length()) { a.getJSONObject(it) } }
        // Envelopes come out in the order the server listed the devices.
        assertEquals(listOf("phone", "tablet"), envelopes.map { it.getString("recipient_device_id") })
        // Neither device has a session yet, so both envelopes carry init.
        assertEquals(2, envelopes.count { it.has("init") })
        // A lone v4 device gets a v4 wire.
        assertEquals(4, JSONObject(MessageCryptoCoordinator(context, api(peerDevice(id = "laptop"))).encryptForPeer("peer@host", "y")).getInt("v"))
    }

    @Test fun receiveOpensOnlyTheEnvelopeForThisDevice() {
        // With zero one-time pre-keys, the initiator state below gets null in place of one.
        val bundle = PrekeyManager(context).buildBundle(oneTimeCount = 0)
        val ephemeral = CryptoPrimitives.generateP256()
        // The same state is used for both envelopes without being advanced. Each envelope is
        // therefore a first message of the session, differing only in the recipient inside its
        // AAD.
        val state = RatchetEngineV4.initiatorState(peerIdentity.privateB64, ephemeral.privateB64, ephemeral.publicB64,
            bundle.identity_key, bundle.signed_prekey, null, "s1")
        fun envelope(to: String, text: String) = JSONObject().put("recipient_device_id", to).put("sender_device_id", "peer-device")
            .put("session_id", "s1").put("sender_ratchet_key", ephemeral.publicB64).put("previous_send_count", 0)
            .put("body", RatchetEngineV4.encrypt(state, text, "Solsano-v4|peer-device|$to|s1").ciphertext)
            .put("init", JSONObject().put("sender_identity_key", peerIdentity.publicB64).put("sender_ephemeral_key", ephemeral.publicB64))
        // This wire has no "peer" field and carries only v and the envelopes.
        fun wire(vararg envelopes: JSONObject) = JSONObject().put("v", 4).put("envelopes", JSONArray(envelopes.toList())).toString()
        val coordinator = MessageCryptoCoordinator(context, api())
        val none = runCatching { coordinator.decryptFromPeer("peer@host", wire(envelope("other-device", "не мне"))) }.exceptionOrNull()
        // A wire that addresses only another device is refused outright, not decrypted.
        assertEquals("no envelope for this device", none?.message)
        // The coordinator passes over the envelope for "other-device" and opens the one whose
        // recipient_device_id is this bundle's device_id.
        assertEquals("мне", coordinator.decryptFromPeer("peer@host", wire(envelope("other-device", "не мне"), envelope(bundle.device_id, "мне"))))
    }
}
