/*
 * The job tests' other phones on the backend stand-in, reached over HTTPS: callStandIn, the one
 * call that they (StandInAccount and Peer) make, and StandInAccount, an account as another phone
 * or an admin holds it.
 */
package app.solsano.messenger.jobs

import app.solsano.messenger.JobHarness
import app.solsano.messenger.JobHarness.Companion.PASSWORD
import app.solsano.messenger.security.AdminProofProtocol
import app.solsano.messenger.security.CryptoPrimitives
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import stubs.backend.BackendStandIn
import java.io.File
import java.security.MessageDigest
import java.util.UUID

// Built after the stand-in has written the trust store, which the client reads once.
private val http by lazy {
    BackendStandIn.ensureStarted(File(System.getProperty("javax.net.ssl.trustStore")))
    OkHttpClient()
}

/** POSTs [body], or GETs when it is null; a refusal fails the test with the server's answer. */
internal fun callStandIn(path: String, body: JSONObject?, headers: Map<String, String> = emptyMap()): JSONObject {
    val request = Request.Builder().url("https://api.chat-service.example/${path.removePrefix("/")}")
        .apply { headers.forEach { (name, value) -> header(name, value) } }
        .apply { if (body != null) post(body.toString().toRequestBody("application/json".toMediaType())) }
        .build()
    http.newCall(request).execute().use { response ->
        val text = response.body!!.string()
        check(response.isSuccessful) { "$path: ${response.code} $text" }
        return JSONObject(text)
    }
}

internal fun sha256Hex(text: String) =
    MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

/**
 * An account on the backend stand-in reached over HTTPS as another phone or an admin would: its
 * device's keys, its bearer session and, once enrolled, the admin key that signs PIN-signed calls.
 */
internal class StandInAccount(val server: String, val username: String, val deviceId: String, private val access: String) {
    val adminKey = CryptoPrimitives.generateP256()
    private val me by lazy { call("api/v1/users/find?address=$server@$username") }
    val userId: String get() = me.getString("user_id")
    val serverId: String get() = me.getString("server_id")

    /** Calls the stand-in with this session; a body makes it a POST. */
    fun call(path: String, body: JSONObject? = null, headers: Map<String, String> = emptyMap()): JSONObject =
        callStandIn(path, body, headers + mapOf("Authorization" to "Bearer $access", "X-SConnect-Device-ID" to deviceId))

    fun deviceIds(userId: String): List<String> =
        call("api/v1/devices/$userId").getJSONArray("devices").let { a -> List(a.length()) { a.getJSONObject(it).getString("device_id") } }

    /** Enrolls this owner's admin key from this device, as the app's activation does. */
    fun enrollAdminKey() {
        val path = "/api/v2/owner/key/enroll"
        val nonce = call("api/v2/owner/key/enroll-challenge", JSONObject()).getString("nonce")
        val payload = String(AdminProofProtocol.enrollmentPayload(nonce, adminKey.publicB64, path))
        call(path.drop(1), JSONObject().put("public_key", adminKey.publicB64).put("nonce", nonce).put("password", PASSWORD)
            .put("signature", CryptoPrimitives.sign(adminKey.privateB64, payload)))
    }

    /** A PIN-signed admin call: a fresh v2 proof nonce and the admin key's signature over the exact body. */
    fun signed(path: String, body: JSONObject): JSONObject {
        val nonce = call("api/v2/admin/proof/challenge", JSONObject()).getString("nonce")
        val signature = CryptoPrimitives.sign(adminKey.privateB64, String(AdminProofProtocol.operationPayload(nonce, "POST", path, body.toString())))
        return call(path.drop(1), body, mapOf("X-Solsano-Admin-Nonce" to nonce, "X-Solsano-Admin-Signature" to signature))
    }

    /** The same account signed in and registered on another device. */
    fun secondDevice(): StandInAccount {
        val id = UUID.randomUUID().toString()
        val challenge = callStandIn("api/v2/auth/login-challenge", JSONObject().put("server", server).put("username", username).put("device_id", id))
        val session = callStandIn("api/v2/auth/login", JSONObject().put("server", server).put("username", username).put("password", PASSWORD)
            .put("device_id", id).put("challenge", challenge.getString("challenge")).put("device_signature", "unregistered"))
        return StandInAccount(server, username, id, session.getString("access_token")).apply {
            call("api/v1/devices/register", JSONObject().put("device_id", id).put("identity_key", CryptoPrimitives.generateP256().publicB64)
                .put("signed_prekey", CryptoPrimitives.generateP256().publicB64))
        }
    }

    companion object {
        private fun deviceBody(id: String) = JSONObject().put("device_id", id).put("password", PASSWORD)
            .put("identity_key", CryptoPrimitives.generateP256().publicB64).put("signed_prekey", CryptoPrimitives.generateP256().publicB64)
            .put("device_public_key", CryptoPrimitives.generateP256().publicB64)

        /** A new server and its owner "owner", with one registered device. */
        fun createServer(): StandInAccount {
            val id = UUID.randomUUID().toString()
            val server = JobHarness.uniqueName("srv")
            val session = callStandIn("api/v2/servers/create", deviceBody(id).put("service_token", BackendStandIn.issueServiceToken())
                .put("server", server).put("username", "owner"))
            return StandInAccount(server, "owner", id, session.getString("access_token"))
        }

        /** A new member who redeemed [token] on its own phone. */
        fun redeem(token: String, username: String): StandInAccount {
            val id = UUID.randomUUID().toString()
            val session = callStandIn("api/v2/invitations/redeem", deviceBody(id).put("token", token).put("username", username))
            return StandInAccount(session.getString("address").substringBefore('@'), username, id, session.getString("access_token"))
        }
    }
}
