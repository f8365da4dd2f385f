/*
 * Round trips through the session vault and the PIN-protected admin key vault: secrets come back
 * as stored and are bound to their names, wipes leave nothing readable, an admin signature
 * verifies with the enrolled public key, and a wrong Master PIN is refused.
 */
package app.solsano.messenger.security

import android.content.Context
import android.util.Base64
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec

@RunWith(RobolectricTestRunner::class)
class VaultTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Test fun authSessionVaultRoundTrip() {
        val vault = AuthSessionVault(context)
        assertNull(vault.get("token"))
        vault.put("token", "secret-access".toByteArray())
        assertArrayEquals("secret-access".toByteArray(), AuthSessionVault(context).get("token"))
        // Nothing is kept in plain text.
        val stored = context.getSharedPreferences("sconnect_auth_session_vault", Context.MODE_PRIVATE).getString("token", null)!!
        assertTrue(!String(Base64.decode(stored, Base64.NO_WRAP), Charsets.ISO_8859_1).contains("secret-access"))
        // A record moved under another name fails its tag check.
        context.getSharedPreferences("sconnect_auth_session_vault", Context.MODE_PRIVATE).edit().putString("other", stored).commit()
        assertThrows(Exception::class.java) { vault.get("other") }
        vault.delete("token")
        assertNull(vault.get("token"))
        vault.put("token", byteArrayOf(1))
        vault.wipeAll()
        assertNull(vault.get("token"))
    }

    @Test fun adminKeySignsWithTheRightPinOnly() {
        val vault = AdminPinKeyVault(context)
        assertNull(vault.publicKey("#srv@owner"))
        val publicKey = vault.enroll("#srv@owner", "2468013579".toCharArray())
        assertEquals(publicKey, AdminPinKeyVault(context).publicKey("#srv@owner"))
        val message = AdminProofProtocol.operationPayload("nonce-1", "POST", "/api/v1/admin/policy", "{}")
        val signature = vault.sign("#srv@owner", "2468013579".toCharArray(), message)
        val verifier = Signature.getInstance("SHA256withECDSA")
        verifier.initVerify(KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(Base64.decode(publicKey, Base64.NO_WRAP))))
        verifier.update(message)
        assertTrue(verifier.verify(Base64.decode(signature, Base64.NO_WRAP)))

        assertThrows(SecurityException::class.java) { vault.sign("#srv@owner", "2468013578".toCharArray(), message) }
        assertThrows(SecurityException::class.java) { vault.sign("#srv@other", "2468013579".toCharArray(), message) }
        vault.wipeForLogout()
        assertNull(vault.publicKey("#srv@owner"))
        assertThrows(SecurityException::class.java) { vault.sign("#srv@owner", "2468013579".toCharArray(), message) }
    }
}
