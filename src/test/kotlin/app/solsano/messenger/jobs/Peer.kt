/*
 * The other side of a chat in the job tests: a second member of the app user's server, invited
 * through the app's own client, with its own device on the backend stand-in. Its keys, pre-key
 * bundle and v4 envelopes are made with the app's crypto classes (CryptoPrimitives,
 * RatchetEngineV4) the way PrekeyManager and MessageCryptoCoordinator make them, and it talks to
 * the stand-in over HTTPS (callStandIn) as a second phone would. Below it, the chat steps both job test classes take.
 */
package app.solsano.messenger.jobs

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeContentTestRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import app.solsano.messenger.JobHarness
import app.solsano.messenger.data.AuthV2InvitationCreateRequest
import app.solsano.messenger.security.CryptoPrimitives
import app.solsano.messenger.security.CryptoPrimitives.KeyPairB64
import app.solsano.messenger.security.RatchetEngineV4
import app.solsano.messenger.security.RatchetV4State
import app.solsano.messenger.ui.AppViewModel
import app.solsano.messenger.ui.Screen
import app.solsano.messenger.ui.displayUserName
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

class Peer private constructor(private val appAddress: String) {
    val deviceId = UUID.randomUUID().toString()
    lateinit var address: String
    lateinit var userId: String
    private lateinit var access: String
    var identity = CryptoPrimitives.generateP256()
        private set
    private var signedPreKey = CryptoPrimitives.generateP256()
    private val oneTime = HashMap<String, KeyPairB64>()
    /** One v4 session per device of the app user, as the coordinator keeps them. */
    private val sessions = HashMap<String, RatchetV4State>()
    /** Ids of the app user's messages already read (the ratchet opens each once). */
    private val seen = HashSet<Long>()

    /** Calls the stand-in as this device; a body makes it a POST. */
    fun call(path: String, body: JSONObject? = null): JSONObject = callStandIn(path, body,
        if (::access.isInitialized) mapOf("Authorization" to "Bearer $access", "X-SConnect-Device-ID" to deviceId) else emptyMap())

    /** Publishes a signed pre-key bundle with fresh one-time pre-keys, as PrekeyManager builds it. */
    fun publish(oneTimeCount: Int = 5) {
        val fresh = List(oneTimeCount) { UUID.randomUUID().toString() to CryptoPrimitives.generateP256() }
        oneTime += fresh
        call("api/v1/crypto/prekeys/publish", JSONObject().put("device_id", deviceId).put("identity_key", identity.publicB64)
            .put("signed_prekey", signedPreKey.publicB64)
            .put("signed_prekey_signature", CryptoPrimitives.sign(identity.privateB64, signedPreKey.publicB64))
            .put("one_time_prekeys", JSONArray(fresh.map { (id, key) -> JSONObject().put("id", id).put("public_key", key.publicB64) })))
    }

    /** New identity keys on the same device (a reinstall): registered, published, old sessions gone. */
    fun changeIdentity() {
        identity = CryptoPrimitives.generateP256()
        signedPreKey = CryptoPrimitives.generateP256()
        sessions.clear()
        call("api/v1/devices/register", JSONObject().put("device_id", deviceId).put("identity_key", identity.publicB64)
            .put("signed_prekey", signedPreKey.publicB64))
        publish()
    }

    /** The direct conversation with the app user (made if missing). */
    fun chat(): String = call("api/v1/conversations/direct", JSONObject().put("address", appAddress)).getString("conversation_id")

    /** Encrypts [text] for every device of the app user and sends it; returns the message id. */
    fun send(text: String, conversationId: String = chat()): Long {
        val user = call("api/v1/users/find?address=$appAddress").getString("user_id")
        val devices = call("api/v1/crypto/prekeys/$user").getJSONArray("devices")
        val envelopes = JSONArray()
        for (i in 0 until devices.length()) {
            val device = devices.getJSONObject(i)
            val to = device.getString("device_id")
            var init: JSONObject? = null
            val state = sessions[to] ?: run {
                val ephemeral = CryptoPrimitives.generateP256()
                val otp = device.optJSONObject("one_time_prekey")
                init = JSONObject().put("sender_identity_key", identity.publicB64).put("sender_ephemeral_key", ephemeral.publicB64)
                    .put("recipient_one_time_prekey_id", otp?.getString("id"))
                RatchetEngineV4.initiatorState(identity.privateB64, ephemeral.privateB64, ephemeral.publicB64,
                    device.getString("identity_key"), device.getString("signed_prekey"), otp?.getString("public_key"), UUID.randomUUID().toString())
            }.let(RatchetEngineV4::performPendingSendRatchet)
            val step = RatchetEngineV4.encrypt(state, text, "Solsano-v4|$deviceId|$to|${state.sessionId}")
            sessions[to] = step.state
            envelopes.put(JSONObject().put("recipient_device_id", to).put("sender_device_id", deviceId)
                .put("session_id", step.state.sessionId).put("sender_ratchet_key", step.state.localRatchetPublicB64)
                .put("previous_send_count", step.state.previousSendCount).put("body", step.ciphertext).putOpt("init", init))
        }
        val wire = JSONObject().put("v", 4).put("peer", appAddress).put("envelopes", envelopes)
        return call("api/v1/messages/send", JSONObject().put("conversation_id", conversationId)
            .put("client_message_id", UUID.randomUUID().toString()).put("ciphertext", wire.toString())).getLong("id")
    }

    /** The conversation's messages as the stand-in holds them, oldest first. */
    fun history(conversationId: String = chat()): List<JSONObject> =
        call("api/v1/messages/history/$conversationId?limit=200").getJSONArray("messages").let { a -> List(a.length()) { a.getJSONObject(it) } }

    /** Opens this device's envelope of a message from the app user (each message once, in order). */
    fun read(ciphertext: String): String {
        val envelopes = JSONObject(ciphertext).getJSONArray("envelopes")
        val envelope = List(envelopes.length()) { envelopes.getJSONObject(it) }.single { it.getString("recipient_device_id") == deviceId }
        val from = envelope.getString("sender_device_id")
        val sessionId = envelope.getString("session_id")
        var state = sessions[from]?.takeIf { it.sessionId == sessionId } ?: envelope.getJSONObject("init").let { init ->
            RatchetEngineV4.responderState(identity.privateB64, signedPreKey.privateB64, signedPreKey.publicB64,
                oneTime.remove(init.optString("recipient_one_time_prekey_id"))?.privateB64,
                init.getString("sender_identity_key"), init.getString("sender_ephemeral_key"), sessionId)
        }
        val ratchetKey = envelope.getString("sender_ratchet_key")
        if (ratchetKey != state.remoteRatchetPublicB64) {
            state = RatchetEngineV4.receiveRatchet(RatchetEngineV4.skipTo(state, envelope.optInt("previous_send_count")).state, ratchetKey)
        }
        val step = RatchetEngineV4.decryptWithGap(state, envelope.getString("body"), "Solsano-v4|$from|$deviceId|$sessionId")
        sessions[from] = step.state
        return step.plaintext
    }

    /** Reads every message the app user sent in the conversation that this peer has not read yet. */
    fun received(conversationId: String = chat()): List<String> = history(conversationId)
        .filter { it.optString("sender_user_id") != userId && !it.isNull("ciphertext") && seen.add(it.getLong("id")) }
        .map { read(it.getString("ciphertext")) }

    companion object {
        /** A session of an existing account on a device it has not registered (it may list and revoke devices). */
        fun signIn(address: String, password: String = JobHarness.PASSWORD): Peer {
            val peer = Peer(address)
            val (server, username) = address.split('@')
            val who = JSONObject().put("server", server).put("username", username).put("device_id", peer.deviceId)
            val challenge = peer.call("api/v2/auth/login-challenge", who).getString("challenge")
            peer.access = peer.call("api/v2/auth/login", who.put("password", password).put("challenge", challenge)).getString("access_token")
            peer.address = address
            return peer
        }

        /** A new member invited by the signed-in app user (an owner), its bundle published. */
        fun invitedBy(vm: AppViewModel, username: String = JobHarness.uniqueName("peer")): Peer {
            val token = runBlocking { vm.api.authV2CreateInvitation(AuthV2InvitationCreateRequest()) }.token
            val peer = Peer(vm.state.value.address)
            val session = peer.call("api/v2/invitations/redeem", JSONObject().put("token", token).put("username", username)
                .put("password", JobHarness.PASSWORD).put("device_id", peer.deviceId).put("identity_key", peer.identity.publicB64)
                .put("signed_prekey", peer.signedPreKey.publicB64).put("device_public_key", CryptoPrimitives.generateP256().publicB64))
            peer.access = session.getString("access_token")
            peer.address = session.getString("address")
            peer.userId = peer.call("api/v1/users/find?address=${peer.address}").getString("user_id")
            peer.publish()
            return peer
        }
    }
}

/** A new owner signed in on the chat list. */
fun signedIn(rule: ComposeContentTestRule) = JobHarness(rule).start().apply { setupLock(); createServer() }

fun JobHarness.gone(text: String) =
    rule.waitUntil(20_000) { rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isEmpty() }

/** Types [text] into the chat's field and sends it; returns once the field has been emptied. */
fun JobHarness.sendText(text: String) {
    rule.onNode(hasSetTextAction()).performTextInput(text)
    rule.onNodeWithContentDescription("Отправить").performClick()
    rule.waitUntil(20_000) { rule.onAllNodes(hasContentDescription("Отправить")).fetchSemanticsNodes().isEmpty() }
}

/** Opens the chat with [peer] from the chat list once its message [shown] is there. */
fun JobHarness.openChat(peer: Peer, shown: String) {
    waitFor(shown)
    click(displayUserName(peer.address))
    rule.waitUntil(60_000) { state.screen == Screen.CHAT }
    waitFor(shown)
}
