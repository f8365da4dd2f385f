/*
 * Sends one admin POST only after checking that it uses an approved route over HTTPS with no
 * query, has a JSON body that can be read twice, and has no preset proof headers. It copies the
 * body text, fetches a challenge from the same origin, signs the payload bound to that challenge
 * with the vault key unlocked by the PIN, and then sends the request with the challenge and
 * signature attached. The caller owns the returned Response and must close it.
 */
package app.solsano.messenger.security

import okhttp3.Authenticator
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okio.Buffer
import java.util.Locale

object AdminPinProofExecutor {
    private val approvedPaths = setOf(
        "/api/v1/admin/policy",
        "/api/v1/admin/member-policy",
        "/api/v1/admin/promote",
        "/api/v1/admin/demote",
        "/api/v1/admin/revoke",
        "/api/v1/admin/remove",
        "/api/v2/admin/device-replacement/issue",
        "/api/v2/owner/phrase/enroll",
    )

    fun executeOnce(
        client: OkHttpClient,
        preparedRequest: Request,
        bearerToken: String,
        deviceId: String,
        vault: AdminPinKeyVault,
        scope: String,
        masterPin: CharArray,
    ): Response = try {
        require(masterPin.isNotEmpty()) { "Master PIN required" }
        val bearer = bearerToken.takeIf(String::isNotBlank)
        val device = deviceId.takeIf(String::isNotBlank)
        val holder = scope.takeIf(String::isNotBlank)
        require(bearer != null && device != null && holder != null)
        require(preparedRequest.url.isHttps)
        require(preparedRequest.method == "POST")
        require(preparedRequest.url.encodedPath in approvedPaths) { "Admin route not approved" }
        require(preparedRequest.url.query == null)
        require(
            preparedRequest.header("X-Solsano-Admin-Signature") == null &&
                preparedRequest.header("X-Solsano-Admin-Nonce") == null
        )
        val body = preparedRequest.body ?: error("JSON body required")
        require(body.contentType()?.subtype?.lowercase(Locale.ROOT) == "json")
        // The body is written to a buffer for signing and then written again when the call sends
        // it, so a one-shot or duplex body could not be read twice.
        require(!body.isDuplex() && !body.isOneShot())
        val buffer = Buffer().also(body::writeTo)
        val bodyText = buffer.readUtf8()
        // With no authenticator, retries or redirects, the signed request is not resent or carried
        // to another URL.
        val transport = client.newBuilder()
            .authenticator(Authenticator.NONE)
            .retryOnConnectionFailure(false)
            .followRedirects(false)
            .followSslRedirects(false)
            .build()
        val routeHost = preparedRequest.url.host
        // The default port 443 is dropped, so the origin is the host alone, while port 8443 gives
        // host:8443.
        val routePort = if (preparedRequest.url.port == 443) "" else ":${preparedRequest.url.port}"
        // Routes under /api/v2/ fetch the challenge with version 2, and all others use version 1.
        val apiVersion = if (preparedRequest.url.encodedPath.startsWith("/api/v2/")) 2 else 1
        val challenge = AdminProofHttp.fetchChallenge(
            transport, "https://$routeHost$routePort", bearer, device, apiVersion,
        )
        val signingMessage = AdminProofProtocol.operationPayload(
            challenge, "POST", preparedRequest.url.encodedPath, bodyText,
        )
        val signature = vault.sign(holder, masterPin, signingMessage)
        transport.newCall(
            preparedRequest.newBuilder()
                .header("Authorization", "Bearer $bearer")
                .header("X-SConnect-Device-ID", device)
                .header("X-Solsano-Admin-Nonce", challenge)
                .header("X-Solsano-Admin-Signature", signature)
                .build()
        ).execute()
    } finally {
        // The PIN is zeroed even when validation, the challenge fetch, signing or the call throws.
        masterPin.fill('\u0000')
    }
}
