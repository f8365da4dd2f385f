/*
 * Checks EnrollmentQrRouting's fail-closed rules in plain JUnit: the fixed prefixes route to their
 * kinds (legacy recovery before anything else), a create-server code is recognised only by its
 * JWT shape (three unpadded base64url parts, HS256, the audience and the three non-blank string
 * claims), and empty, oversized or malformed text is INVALID rather than an exception.
 */
package app.solsano.messenger.ui

import org.junit.Assert.assertEquals
import org.junit.Test
import java.util.Base64

class EnrollmentQrRoutingTest {
    private fun part(json: String) = Base64.getUrlEncoder().withoutPadding().encodeToString(json.toByteArray())
    private val header = part("""{"alg":"HS256","typ":"JWT"}""")
    private val claims = """"aud":"sconnect-create-server","jti":"j1","provision_request_id":"r1","provision_token":"t1""""
    private fun jwt(payload: String = "{$claims}", head: String = header) = "$head.${part(payload)}.c2lnbmF0dXJl"

    @Test fun prefixesRouteToTheirKinds() {
        mapOf(
            "  solsano-v2:member_invite:abc \n" to EnrollmentQrKind.INVITATION,
            "solsano-v2:admin_invite:abc" to EnrollmentQrKind.INVITATION,
            "solsano-v2:invite:abc" to EnrollmentQrKind.INVITATION,
            "solsano-replace:abc" to EnrollmentQrKind.DEVICE_REPLACE,
            "solsano-v2:device_replace:abc" to EnrollmentQrKind.DEVICE_REPLACE,
            "solsano-owner-recovery:solsano-v2:invite:x" to EnrollmentQrKind.UNSUPPORTED_LEGACY,
            "solsano-v2:owner_invite:abc" to EnrollmentQrKind.INVALID,
            "SOLSANO-V2:member_invite:abc" to EnrollmentQrKind.INVALID,
            "   " to EnrollmentQrKind.INVALID,
            "solsano-v2:invite:" + "a".repeat(8192) to EnrollmentQrKind.INVALID,
        ).forEach { (text, kind) -> assertEquals(text.take(40), kind, classifyEnrollmentQr(text)) }
        assertEquals(EnrollmentQrKind.INVITATION, classifyEnrollmentQr("solsano-v2:invite:" + "a".repeat(8192 - 18)))
    }

    @Test fun createServerCodeIsRecognisedByItsJwtShapeOnly() {
        assertEquals(EnrollmentQrKind.CREATE_SERVER, classifyEnrollmentQr(jwt()))
        assertEquals(EnrollmentQrKind.CREATE_SERVER, classifyInvitationQr(" ${jwt()} "))
        listOf(
            jwt(head = part("""{"alg":"none"}""")),
            jwt("{${claims.replace("sconnect-create-server", "other")}}"),
            jwt("{${claims.replace("\"jti\":\"j1\"", "\"jti\":\" \"")}}"),
            jwt("{${claims.replace("\"provision_token\":\"t1\"", "\"provision_token\":{}")}}"),
            jwt("[1,2]"),
            jwt().substringBeforeLast('.'),
            jwt() + "=",
            jwt().replace(".c2ln", "..c2ln"),
            "a.b.c",
        ).forEach { assertEquals(it, EnrollmentQrKind.INVALID, classifyEnrollmentQr(it)) }
    }
}
