/*
 * Sends a recovery public key to the server to enroll an owner phrase, backing the request with
 * the admin PIN. The session token and device ID come from stored state, and the request is sent
 * once through AdminPinProofExecutor. Any status other than 201, or a reply without "ok": true,
 * ends in an exception.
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
import java.io.IOException

class OwnerPhraseEnrollmentClient(private val context: Context) {
    suspend fun enroll(publicKey: String, scope: String, masterPin: CharArray) {
        try {
            // 43 base64url characters without padding is the length that encodes 32 bytes, the
            // size of an Ed25519 public key.
            require(publicKey.matches(Regex("[A-Za-z0-9_-]{43}")))
            require(scope.isNotBlank() && masterPin.size >= 6)
            withContext(Dispatchers.IO) {
                val token = SessionStore(context).token() ?: throw SecurityException("Session missing")
                val deviceId = DeviceIdentityStore(context).existingDeviceId()
                    ?: throw SecurityException("Device identity missing")
                // As in AdminPinMutationClient: this call bypasses ApiClient's refresh on a 401, so
                // the stored access token, which may have expired, gives way to a live one.
                val liveToken = ApiClient.refreshAccessTokenBlocking(context) ?: token
                val body = JSONObject().put("recovery_public_key", publicKey).toString()
                val request = Request.Builder()
                    .url("https://api.chat-service.example/api/v2/owner/phrase/enroll")
                    .post(body.toRequestBody("application/json; charset=utf-8".toMediaType()))
                    .build()
                AdminPinProofExecutor.executeOnce(
                    OkHttpClient(), request, liveToken, deviceId, AdminPinKeyVault(context), scope, masterPin
                ).use { response ->
                    if (response.code != 201) {
                        // Only an error code of uppercase letters, digits and underscores, up to
                        // 80 characters, is copied into the message; any other value or an
                        // unparsable body adds nothing.
                        val error = runCatching {
                            JSONObject(response.body?.string().orEmpty()).optString("error")
                                .takeIf { it.matches(Regex("[A-Z0-9_]{1,80}")) }
                        }.getOrNull()
                        throw IOException("Owner Phrase enrollment HTTP ${response.code} ${error.orEmpty()}")
                    }
                    // A 201 status alone is not accepted; a body without ok set to true fails with
                    // IllegalStateException.
                    check(JSONObject(response.body?.string() ?: "{}").optBoolean("ok")) {
                        "Enrollment was not confirmed by server"
                    }
                }
            }
        } finally {
            // The PIN is wiped whether enrollment succeeded or not
            masterPin.fill('\u0000')
        }
    }
}
