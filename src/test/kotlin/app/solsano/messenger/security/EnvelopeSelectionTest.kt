/*
 * Envelope selection in MessageCryptoCoordinator: a send makes one envelope per peer device (v3
 * for all when one device lacks v4), and a receive opens the envelope addressed to this device
 * among others and refuses a message that has none for it.
 */
package app.solsano.messenger.security

import app.solsano.messenger.data.PeerPrekeyDevice
import app.solsano.messenger.data.PeerPrekeyResponse
import app.solsano.messenger.data.SConnectApi
import app.solsano.messenger.data.UserLookupResponse
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.lang.reflect.Proxy

@RunWith(RobolectricTestRunner::class)
class EnvelopeSelectionTest {
    private val context = RuntimeEnvironment.getApplication()
    private val identity = CryptoPrimitives.generateP256()
    private val signedPreKey = CryptoPrimitives.generateP256()

    @Before fun unlock() = PinBoundLocalKeys.initialize(context, "12345678")
    @After fun lock() = PinBoundLocalKeys.lock()

    private fun device(id: String, protocol: Int) = PeerPrekeyDevice(id, identity.publicB64, signedPreKey.publicB64,
        CryptoPrimitives.sign(identity.privateB64, signedPreKey.publicB64), null, protocol)

    private fun coordinator(vararg devices: PeerPrekeyDevice) = MessageCryptoCoordinator(context, Proxy.newProxyInstance(
        SConnectApi::class.java.classLoader, arrayOf(SConnectApi::class.java)
    ) { _, method, _ ->
        when (method.name) {
            "findUser" -> UserLookupResponse("server", "peer-user", "peer@host")
            "peerPrekeys" -> PeerPrekeyResponse(devices.toList())
            else -> error("not used: ${method.name}")
        }
    } as SConnectApi)

    @Test fun oneEnvelopePerPeerDeviceAndV3UnlessAllHaveV4() = runBlocking {
        val mixed = JSONObject(coordinator(device("phone", 4), device("tablet", 3)).encryptForPeer("peer@host", "x"))
        assertEquals(3, mixed.getInt("v"))
        val envelopes = mixed.getJSONArray("envelopes").let { a -> List(a.length()) { a.getJSONObject(it) } }
        assertEquals(listOf("phone", "tablet"), envelopes.map { it.getString("recipient_device_id") })
        assertEquals(2, envelopes.count { it.has("init") })
        assertEquals(4, JSONObject(coordinator(device("laptop", 4)).encryptForPeer("peer@host", "y")).getInt("v"))
    }

    @Test fun receiveOpensOnlyTheEnvelopeForThisDevice() {
        val bundle = PrekeyManager(context).buildBundle(oneTimeCount = 0)
        val ephemeral = CryptoPrimitives.generateP256()
        val state = RatchetEngineV4.initiatorState(identity.privateB64, ephemeral.privateB64, ephemeral.publicB64,
            bundle.identity_key, bundle.signed_prekey, null, "s1")
        fun envelope(to: String, text: String) = JSONObject().put("recipient_device_id", to).put("sender_device_id", "peer-device")
            .put("session_id", "s1").put("sender_ratchet_key", ephemeral.publicB64).put("previous_send_count", 0)
            .put("body", RatchetEngineV4.encrypt(state, text, "Solsano-v4|peer-device|$to|s1").ciphertext)
            .put("init", JSONObject().put("sender_identity_key", identity.publicB64).put("sender_ephemeral_key", ephemeral.publicB64))
        fun wire(vararg envelopes: JSONObject) = JSONObject().put("v", 4).put("envelopes", JSONArray(envelopes.toList())).toString()
        val coordinator = coordinator()
        val none = runCatching { coordinator.decryptFromPeer("peer@host", wire(envelope("other-device", "не мне"))) }.exceptionOrNull()
        assertEquals("no envelope for this device", none?.message)
        assertEquals("мне", coordinator.decryptFromPeer("peer@host", wire(envelope("other-device", "не мне"), envelope(bundle.device_id, "мне"))))
    }
}
