/*
 * Checks the signature rules in plain JUnit: a signed pre-key signed by the identity key verifies,
 * and a tampered signature, a changed pre-key, another identity key or undecodable text is
 * refused with false rather than an exception, as peerSecurityInfo needs.
 */
package app.solsano.messenger.security

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class SignatureCheckTest {
    @Test fun signedPreKeyVerifiesAndTamperingIsRefused() {
        val identity = CryptoPrimitives.generateP256()
        val preKey = CryptoPrimitives.generateP256()
        val signature = CryptoPrimitives.sign(identity.privateB64, preKey.publicB64)
        assertTrue(CryptoPrimitives.verify(identity.publicB64, preKey.publicB64, signature))

        val raw = CryptoPrimitives.unb64(signature)
        raw[raw.size - 1] = (raw[raw.size - 1].toInt() xor 1).toByte()
        assertFalse(CryptoPrimitives.verify(identity.publicB64, preKey.publicB64, CryptoPrimitives.b64(raw)))
        assertFalse(CryptoPrimitives.verify(identity.publicB64, CryptoPrimitives.generateP256().publicB64, signature))
        assertFalse(CryptoPrimitives.verify(CryptoPrimitives.generateP256().publicB64, preKey.publicB64, signature))
        assertFalse(CryptoPrimitives.verify(identity.publicB64, preKey.publicB64, "not a signature"))
    }
}
