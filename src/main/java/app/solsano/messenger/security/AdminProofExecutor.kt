/*
 * Sends one signed administrative POST. It checks the prepared request against an allow-list and
 * strict shape rules, then fetches a fresh nonce, adds bearer and device headers, and has
 * AdminProofHttp sign the exact JSON text before sending it once.
 */
package app.solsano.messenger.security

import okhttp3.Authenticator
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

import okio.Buffer

object AdminProofExecutor {
    /**
     * These are exact encoded paths. Any other path is rejected before a challenge is fetched,
     * even one that differs only by a trailing slash.
     */
    private val approvedPaths = setOf("/api/v1/admin/policy", "/api/v1/admin/member-policy", "/api/v1/admin/promote", "/api/v1/admin/demote", "/api/v1/admin/revoke", "/api/v1/admin/remove")

    fun executeOnce(
        client: OkHttpClient,
        preparedRequest: Request,
        bearerToken: String,
        deviceId: String,
        vault: AdminPinKeyVault,
        scope: String,
        pin: CharArray,
        userApproved: Boolean,
    ): Response {
        require(userApproved) { "Explicit user approval required" }
        require(bearerToken.isNotBlank() && deviceId.isNotBlank())
        require(preparedRequest.url.isHttps && preparedRequest.method == "POST")
        require(preparedRequest.url.encodedPath in approvedPaths) { "Administrative endpoint not approved for signing" }
        // Requests that already carry proof headers are refused, so the nonce and signature are
        // only ever set by signedRequest.
        require(preparedRequest.header("X-Solsano-Admin-Signature") == null && preparedRequest.header("X-Solsano-Admin-Nonce") == null)
        require(preparedRequest.url.query == null) { "Protected operation cannot contain query parameters" }
        require(preparedRequest.body?.contentType()?.subtype?.lowercase() == "json") { "Protected operation must have a JSON body" }
        val requestBody = checkNotNull(preparedRequest.body) { "JSON request body required" }
        // A repeatable body can be written twice: once here to capture its text, and again in
        // signedRequest to confirm it still matches.
        require(!requestBody.isDuplex() && !requestBody.isOneShot()) { "Body must be repeatable" }
        val signedBody = Buffer().also { requestBody.writeTo(it) }.readUtf8()

        val version = if (preparedRequest.url.encodedPath.startsWith("/api/v2/")) 2 else 1
        // With retries, redirects and authenticator callbacks turned off, the signed call goes out
        // at most once and only to the original host.
        val authClient = client.newBuilder()
            .authenticator(Authenticator.NONE)
            .retryOnConnectionFailure(false)
            .followRedirects(false)
            .followSslRedirects(false)
            .build()
        val nonce = AdminProofHttp.fetchChallenge(authClient, "${preparedRequest.url.scheme}://${preparedRequest.url.host}${if (preparedRequest.url.port == 443) "" else ":${preparedRequest.url.port}"}", bearerToken, deviceId, version)
        val authorized = preparedRequest.newBuilder()
            .header("Authorization", "Bearer $bearerToken")
            .header("X-SConnect-Device-ID", deviceId)
            .build()
        val signed = AdminProofHttp.signedRequest(authorized, nonce, signedBody, vault, scope, pin)
        return authClient.newCall(signed).execute()
    }
}
