/*
 * Builds the bytes that get signed for admin proofs. They are a SOLSANO-ADMIN-V1 line, then nonce,
 * method, path and the lowercase hex SHA-256 of the JSON body, joined by newlines.
 */
package app.solsano.messenger.security

import java.security.MessageDigest
import java.util.Locale

object AdminProofProtocol {
    private fun sha256Hex(value: String) =
        MessageDigest.getInstance("SHA-256").digest(value.toByteArray()).joinToString("") { "%02x".format(it) }

    fun enrollmentPayload(nonce: String, publicKey: String, path: String): ByteArray {
        require(nonce.isNotBlank() && publicKey.isNotBlank())
        require(path in setOf("/api/v2/owner/key/enroll", "/api/v2/owner/key/rebind", "/api/v2/admin/key/enroll"))
        // The hashed body is built as {"public_key":"…"} with no spaces, so the same text must be
        // hashed on the other side.
        return "SOLSANO-ADMIN-V1\n$nonce\nPOST\n$path\n${sha256Hex("{\"public_key\":\"$publicKey\"}")}"
            .toByteArray()
    }

    fun operationPayload(nonce: String, method: String, path: String, rawJsonBody: String): ByteArray {
        require(nonce.isNotBlank() && method.isNotBlank() && path.startsWith("/"))
        return "SOLSANO-ADMIN-V1\n$nonce\n${method.uppercase(Locale.ROOT)}\n$path\n${sha256Hex(rawJsonBody)}"
            .toByteArray()
    }
}
