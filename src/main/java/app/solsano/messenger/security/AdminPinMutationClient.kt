/*
 * Checks an admin mutation's fields against a fixed schema for each action, then posts them as
 * JSON through AdminPinProofExecutor, which adds a PIN-signed proof. The session token, the device
 * id and an enrolled vault key for the scope must all exist before any network call is made. Only
 * DEVICE_REPLACE returns a ReplacementQr, parsed from a 201 response; every other action returns
 * null on success. The master PIN array is zeroed on every exit path, including validation
 * failures.
 */
package app.solsano.messenger.security

import android.content.Context
import app.solsano.messenger.data.ApiClient
import app.solsano.messenger.data.SessionStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

class AdminPinMutationClient(private val context: Context) {
    data class ReplacementQr(val token: String, val expiresAt: String?)
    /**
     * Each path must also be in the executor's approved set, or the request is refused before it
     * is sent.
     */
    enum class Action(val path: String) {
        POLICY("/api/v1/admin/policy"), MEMBER_POLICY("/api/v1/admin/member-policy"), PROMOTE("/api/v1/admin/promote"),
        DEMOTE("/api/v1/admin/demote"), REMOVE("/api/v1/admin/remove"), REVOKE("/api/v1/admin/revoke"),
        DEVICE_REPLACE("/api/v2/admin/device-replacement/issue"),
    }
    suspend fun execute(action: Action, fields: Map<String, Any?>, scope: String, masterPin: CharArray): ReplacementQr? = try {
        require(scope.isNotBlank())
        // Field keys must match exactly: POLICY takes two keys, MEMBER_POLICY three, and every
        // other action, DEVICE_REPLACE included, takes only username, so any extra or missing key
        // fails.
        val expected = if (action == Action.POLICY) setOf("visibility_mode", "offline_access_hours")
        else if (action == Action.MEMBER_POLICY) setOf("username", "external_outbound", "external_inbound")
        else setOf("username")
        require(fields.keys == expected) { "Unexpected admin mutation fields" }
        require(fields.values.none { it is JSONObject })
        when (action) {
            Action.POLICY -> {
                require(fields["visibility_mode"] in setOf("open", "closed"))
                // The as? cast gives null for a Long or a string, so 24L fails even though it is
                // in range; 720 passes and 721 fails.
                val hours = fields["offline_access_hours"] as? Int
                require(hours != null && hours in 0..720)
            }
            Action.MEMBER_POLICY -> {
                require(fields["external_outbound"] is Boolean && fields["external_inbound"] is Boolean)
                val username = fields["username"] as? String
                require(username != null && username.matches(Regex("[a-zA-Z0-9_.-]{1,64}")))
            }
            else -> {
                val username = fields["username"] as? String
                require(username != null && username.matches(Regex("[a-zA-Z0-9_.-]{1,64}")))
            }
        }
        withContext(Dispatchers.IO) {
            val bearer = SessionStore(context).token()?.takeIf { it.isNotBlank() } ?: throw SecurityException("Session expired")
            val deviceId = DeviceIdentityStore(context).existingDeviceId()?.takeIf { it.isNotBlank() } ?: throw SecurityException("Device identity missing")
            val vault = AdminPinKeyVault(context)
            // Only the presence of a public key is checked here; the private key is used later,
            // when the executor signs.
            vault.publicKey(scope) ?: throw SecurityException("PIN-protected Admin Key not enrolled on this device")
            // This call bypasses ApiClient's refresh on a 401, so the stored access token, which
            // may have expired meanwhile, is exchanged for a live one first.
            val liveBearer = ApiClient.refreshAccessTokenBlocking(context) ?: bearer
            val builtBody = JSONObject().apply {
                fields.forEach { (key, value) ->
                    put(key, value)
                }
            }.toString()
            val request = Request.Builder().url("https://api.messenger-host.example${action.path}")
                .post(builtBody.toRequestBody("application/json; charset=utf-8".toMediaType())).build()
            AdminPinProofExecutor.executeOnce(OkHttpClient(), request, liveBearer, deviceId, vault, scope, masterPin).use { response ->
                if (!response.isSuccessful) {
                    // The server's error code is shown only if it is 1 to 80 uppercase letters,
                    // digits or underscores; a non-JSON body or any other text leaves just the
                    // HTTP status in the message.
                    val error = runCatching {
                        JSONObject(response.body?.string().orEmpty()).optString("error")
                            .takeIf { it.matches(Regex("[A-Z0-9_]{1,80}")) }
                    }.getOrNull()
                    throw SecurityException("Admin request rejected: HTTP ${response.code}${error?.let { " ($it)" }.orEmpty()}")
                }
                if (action != Action.DEVICE_REPLACE) return@withContext null
                // A replacement must come back as 201, so a 200 or any other 2xx status still
                // throws.
                require(response.code == 201) { "Unexpected replacement status" }
                val body = JSONObject(response.body?.string() ?: error("Empty replacement response"))
                val token = body.optString("token")
                // The token must carry the device-replace prefix and be 35 to 512 characters long.
                require(token.startsWith("solsano-v2:device_replace:") && token.length in 35..512) { "Unexpected replacement QR" }
                require(body.optBoolean("fresh_crypto_required") && body.optString("role") in setOf("admin", "member")) {
                    "Unverified replacement authorization"
                }
                ReplacementQr(token, body.optString("expires_at").ifBlank { null })
            }
        }
    } finally { masterPin.fill('\u0000') }
}
