/*
 * Holds one P-256 admin signing key per scope (the signed-in address), usable only with the Master
 * PIN. enroll makes a fresh key pair and seals its PKCS#8 private key twice: AES-GCM under a
 * PBKDF2-HMAC-SHA256 key from the PIN, then AES-GCM under an Android Keystore key, both bound to
 * the scope. sign opens both layers, signs with SHA256withECDSA and zeroes the key bytes. Public
 * keys and signatures are Base64 (NO_WRAP): X.509 SubjectPublicKeyInfo and DER. The PIN arrays
 * belong to the callers, which zero them.
 */
package app.solsano.messenger.security

import android.content.Context
import android.util.Base64
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.SecureRandom
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.security.spec.PKCS8EncodedKeySpec
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec

class AdminPinKeyVault(private val context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences("solsano_admin_pin_vault_v1", Context.MODE_PRIVATE)
    private val alias = "solsano-admin-pin-vault-v1"
    private val ks = KeyStore.getInstance("AndroidKeyStore").also { it.load(null) }
    private val iterations = 600_000

    private fun hardwareKey(create: Boolean) = keystoreAesKey(ks, alias, create, "Admin key vault key unavailable")

    /** Derived from the CharArray itself, so no String copy of the PIN is made. */
    private fun pinKey(pin: CharArray, salt: ByteArray, count: Int): ByteArray {
        val spec = PBEKeySpec(pin, salt, count, 256)
        return try { SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded } finally { spec.clearPassword() }
    }

    private fun label(scope: String) = "SOLSANO-ADMIN-PIN-KEY-V1:$scope"
    private fun b64(raw: ByteArray) = Base64.encodeToString(raw, Base64.NO_WRAP)

    /** Replaces any key the scope had, and returns the new public key. */
    @Synchronized
    fun enroll(scope: String, pin: CharArray): String = EmergencyWipeBarrier.withLiveLocalWrite(context) {
        require(scope.isNotBlank() && pin.isNotEmpty())
        val pair = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
        val salt = ByteArray(16).also(SecureRandom()::nextBytes)
        val privateKey = pair.private.encoded
        var derived = ByteArray(0)
        try {
            derived = pinKey(pin, salt, iterations)
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.ENCRYPT_MODE, hardwareKey(true))
            cipher.updateAAD(label(scope).toByteArray(Charsets.UTF_8))
            val sealed = cipher.doFinal(PinBoundPrimitives.encrypt(derived, privateKey, label(scope)))
            val publicKey = b64(pair.public.encoded)
            check(prefs.edit().putString("key:$scope", "v1:$iterations:${b64(salt)}:${b64(cipher.iv)}:${b64(sealed)}")
                .putString("pub:$scope", publicKey).commit()) { "Cannot persist admin key" }
            publicKey
        } finally { privateKey.fill(0); derived.fill(0) }
    }

    fun publicKey(scope: String): String? = prefs.getString("pub:$scope", null)

    /** A wrong PIN fails the inner GCM tag check and throws SecurityException, as does a missing key. */
    @Synchronized
    fun sign(scope: String, pin: CharArray, message: ByteArray): String {
        check(!EmergencyWipeBarrier.isBlocked()) { "Emergency wipe in progress" }
        val parts = prefs.getString("key:$scope", null)?.split(':')
        if (parts == null || parts.size != 5 || parts[0] != "v1") throw SecurityException("PIN-protected Admin Key not enrolled")
        val count = parts[1].toIntOrNull()?.takeIf { it in iterations..2_000_000 } ?: throw SecurityException("Untrusted admin key KDF")
        var derived = ByteArray(0); var inner = ByteArray(0); var privateKey = ByteArray(0)
        try {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.DECRYPT_MODE, hardwareKey(false), GCMParameterSpec(128, Base64.decode(parts[3], Base64.NO_WRAP)))
            cipher.updateAAD(label(scope).toByteArray(Charsets.UTF_8))
            inner = cipher.doFinal(Base64.decode(parts[4], Base64.NO_WRAP))
            derived = pinKey(pin, Base64.decode(parts[2], Base64.NO_WRAP), count)
            privateKey = PinBoundPrimitives.decrypt(derived, inner, label(scope))
            val signer = Signature.getInstance("SHA256withECDSA")
            signer.initSign(KeyFactory.getInstance("EC").generatePrivate(PKCS8EncodedKeySpec(privateKey)))
            signer.update(message)
            return b64(signer.sign())
        } catch (error: Exception) {
            throw SecurityException("Admin PIN rejected or admin key unavailable", error)
        } finally { derived.fill(0); inner.fill(0); privateKey.fill(0) }
    }

    @Synchronized
    fun wipeForLogout() {
        check(prefs.edit().clear().commit()) { "Cannot erase admin keys" }
        if (ks.containsAlias(alias)) ks.deleteEntry(alias)
        check(!ks.containsAlias(alias)) { "Admin key vault key still present after logout" }
    }
}
