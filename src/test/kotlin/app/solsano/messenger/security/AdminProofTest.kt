/*
 * Checks the admin proof bytes and one PIN-signed admin POST end to end against a local HTTPS
 * server: the challenge is fetched first, the mutation carries nonce and signature headers that
 * verify with the enrolled public key over the exact body, the Master PIN array is zeroed, and
 * unapproved routes are refused before anything is sent.
 */
package app.solsano.messenger.security

import android.content.Context
import android.util.Base64
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.net.InetAddress
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.Signature
import java.security.spec.X509EncodedKeySpec

@RunWith(RobolectricTestRunner::class)
class AdminProofTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    /**
     * The operation payload is five lines joined by newlines: the "SOLSANO-ADMIN-V1" tag, the
     * nonce, the method, the path and the lowercase hex SHA-256 of the body. Passing "post" and
     * expecting "POST" shows that the method is upper-cased. The enrollment payload has the same
     * layout, with method POST and a hash over the JSON {"public_key":"PK"} built from the key.
     */
    @Test fun payloadsHaveTheSignedLayout() {
        val hash = MessageDigest.getInstance("SHA-256").digest("{\"a\":1}".toByteArray()).joinToString("") { "%02x".format(it) }
        assertEquals("SOLSANO-ADMIN-V1\nn1\nPOST\n/api/v1/admin/demote\n$hash",
            String(AdminProofProtocol.operationPayload("n1", "post", "/api/v1/admin/demote", "{\"a\":1}")))
        val keyHash = MessageDigest.getInstance("SHA-256").digest("{\"public_key\":\"PK\"}".toByteArray()).joinToString("") { "%02x".format(it) }
        assertEquals("SOLSANO-ADMIN-V1\nn2\nPOST\n/api/v2/owner/key/enroll\n$keyHash",
            String(AdminProofProtocol.enrollmentPayload("n2", "PK", "/api/v2/owner/key/enroll")))
        // The enrollment payload accepts only the enroll route, so any other path throws.
        assertThrows(IllegalArgumentException::class.java) { AdminProofProtocol.enrollmentPayload("n2", "PK", "/api/v2/other") }
    }

    @Test fun pinSignedMutationGoesOutOnceWithAVerifiableProof() {
        val vault = AdminPinKeyVault(context)
        // The returned public key is Base64 X.509 (SubjectPublicKeyInfo), which is decoded further
        // down to verify the signature.
        val publicKey = vault.enroll("#srv@owner", "2468013579".toCharArray())
        val held = HeldCertificate.Builder().addSubjectAlternativeName("localhost").build()
        val server = MockWebServer()
        server.useHttps(HandshakeCertificates.Builder().heldCertificate(held).build().sslSocketFactory(), false)
        // Responses are served in the order they were queued: the first answers the challenge with
        // nonce-42 and the second answers the mutation.
        server.enqueue(MockResponse().setBody("{\"nonce\":\"nonce-42\"}"))
        server.enqueue(MockResponse().setBody("{\"ok\":true}"))
        // Port 0 takes any free port, and the request URLs read it back from server.port.
        server.start(InetAddress.getByName("localhost"), 0)
        try {
            val trust = HandshakeCertificates.Builder().addTrustedCertificate(held.certificate).build()
            // This client trusts only the held certificate, so the calls succeed only against this
            // mock server.
            val client = OkHttpClient.Builder().sslSocketFactory(trust.sslSocketFactory(), trust.trustManager).build()
            val body = "{\"visibility_mode\":\"closed\",\"offline_access_hours\":48}"
            val request = Request.Builder().url("https://localhost:${server.port}/api/v1/admin/policy")
                .post(body.toRequestBody("application/json; charset=utf-8".toMediaType())).build()
            val pin = "2468013579".toCharArray()
            // use closes the response, and the mutation must come back as 200.
            AdminPinProofExecutor.executeOnce(client, request, "bearer-1", "device-1", vault, "#srv@owner", pin).use { assertEquals(200, it.code) }
            // The caller's PIN array is zeroed once the call returns.
            assertTrue(pin.all { it == '\u0000' })

            val challenge = server.takeRequest()
            // The challenge is taken first and carries the bearer token, so it goes out before the
            // mutation.
            assertEquals("/api/v1/admin/proof/challenge", challenge.path)
            assertEquals("Bearer bearer-1", challenge.getHeader("Authorization"))
            val mutation = server.takeRequest()
            assertEquals(body, mutation.body.readUtf8())
            assertEquals("nonce-42", mutation.getHeader("X-Solsano-Admin-Nonce"))
            assertEquals("device-1", mutation.getHeader("X-SConnect-Device-ID"))
            // The verifier rebuilds the payload independently: the server's nonce, upper-case
            // POST, the path without host or port, and the exact body string that was sent.
            val verifier = Signature.getInstance("SHA256withECDSA")
            verifier.initVerify(KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(Base64.decode(publicKey, Base64.NO_WRAP))))
            verifier.update(AdminProofProtocol.operationPayload("nonce-42", "POST", "/api/v1/admin/policy", body))
            assertTrue(verifier.verify(Base64.decode(mutation.getHeader("X-Solsano-Admin-Signature"), Base64.NO_WRAP)))

            // The dashboard route is not approved, so the executor throws before any request goes
            // out.
            val unapproved = request.newBuilder().url("https://localhost:${server.port}/api/v1/admin/dashboard").build()
            assertThrows(IllegalArgumentException::class.java) {
                AdminPinProofExecutor.executeOnce(client, unapproved, "bearer-1", "device-1", vault, "#srv@owner", "2468013579".toCharArray())
            }
            // Two requests mean the refused call sent nothing and the approved mutation went out
            // exactly once.
            assertEquals(2, server.requestCount)
        } finally { server.shutdown() }
    }
}
