/*
 * Talks to the admin proof endpoints over HTTPS. fetchChallenge posts an empty JSON object to the
 * versioned challenge path and returns its nonce. signedRequest then signs the method, path and
 * body with that nonce and attaches both proof headers.
 */
package app.solsano.messenger.security

import java.io.IOException

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.MediaType.Companion.toMediaType

import okio.Buffer

import org.json.JSONObject

object AdminProofHttp {
    private val json = "application/json; charset=utf-8".toMediaType()

    fun fetchChallenge(client: OkHttpClient, baseUrl: String, bearerToken: String, deviceId: String, apiVersion: Int): String {
        require(apiVersion == 1 || apiVersion == 2)
        require(baseUrl.startsWith("https://")) { "HTTPS required" }
        require(bearerToken.isNotBlank() && deviceId.isNotBlank())
        val request = Request.Builder()
            .url("${baseUrl.trimEnd('/')}/api/v$apiVersion/admin/proof/challenge")
            .header("Authorization", "Bearer $bearerToken")
            .header("X-SConnect-Device-ID", deviceId)
            .post("{}".toRequestBody(json))
            .build()
        return client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw IOException("Admin proof challenge HTTP ${response.code}")
            val body = response.body?.string() ?: throw IOException("Empty challenge")
            // optString gives an empty string for a missing key, so an absent nonce and a blank
            // nonce both raise IOException. Malformed JSON throws from the JSONObject constructor
            // instead.
            JSONObject(body).optString("nonce").ifBlank { throw IOException("Missing challenge nonce") }
        }
    }

    fun signedRequest(request: Request, nonce: String, exactJsonBody: String, vault: AdminPinKeyVault, scope: String, pin: CharArray): Request {
        require(request.url.isHttps)
        require(request.method == "POST") { "Only POST is supported" }
        require(request.header("X-Solsano-Admin-Signature") == null && request.header("X-Solsano-Admin-Nonce") == null)
        val requestBody = request.body ?: throw IllegalArgumentException("Missing JSON body")
        val buffer = Buffer().also { requestBody.writeTo(it) }
        // The signature covers the SHA-256 of exactJsonBody, not of the request itself, so the
        // body is read back and must equal that string.
        require(buffer.readUtf8() == exactJsonBody) { "Request body differs from signed JSON" }
        val signature = vault.sign(scope, pin, AdminProofProtocol.operationPayload(nonce, request.method, request.url.encodedPath, exactJsonBody))
        return request.newBuilder()
            .header("X-Solsano-Admin-Nonce", nonce)
            .header("X-Solsano-Admin-Signature", signature)
            .build()
    }
}
