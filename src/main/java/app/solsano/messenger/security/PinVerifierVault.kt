/*
 * Keeps one encrypted PIN verifier (iteration count, salt, digest) per role in private shared
 * preferences, sealed with an AES-256/GCM key held in the Android Keystore. put packs the three
 * values, encrypts them with the role as associated data and stores IV plus ciphertext as Base64.
 * get reverses this and rejects records of the wrong length, records that fail authentication, and
 * iteration counts out of range. The key is created only by put; get throws if the key is gone.
 * wipeForLogout removes both the records and the key.
 */
package app.solsano.messenger.security

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.nio.ByteBuffer
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * High-entropy local PIN verification material encrypted by an Android
 * Keystore AES/GCM key before it touches ordinary storage. Payloads are bound to
 * their PIN role as additional authenticated data, so duress/master records
 * cannot be swapped undetected. Loss of the Keystore key is a fatal auth
 * integrity event, not a license to recreate verifiers.
 */
class PinVerifierVault(context: Context) {
    /**
     * put and get both require a 16-byte salt, a 32-byte digest and 150,000 to 2,000,000
     * iterations.
     */
    data class Verifier(val salt: ByteArray, val digest: ByteArray, val iterations: Int)

    private val prefs = context.getSharedPreferences("solsano_lock_verifier_v2", Context.MODE_PRIVATE)
    private val alias = "solsano-lock-verifier-aes-v2"
    private val ks = KeyStore.getInstance("AndroidKeyStore").also { it.load(null) }

    /**
     * With create false, a missing key throws instead of being regenerated, so existing records
     * fail loudly rather than being replaced.
     */
    private fun key(create: Boolean): SecretKey =
        keystoreAesKey(ks, alias, create, "PIN verification key unavailable; refusing to reset it")

    private fun checkRole(role: String) {
        require(role == "normal" || role == "duress" || role == "master")
    }

    /**
     * Because the role is part of the authenticated data, a record copied under another role's
     * entry fails the GCM tag check in get.
     */
    private fun aad(role: String): ByteArray = "SOLSANO-PIN-VERIFIER-V2:$role".toByteArray(Charsets.UTF_8)

    fun contains(role: String): Boolean {
        checkRole(role)
        return prefs.contains(role)
    }

    /** True when the encrypted-verifier Keystore key exists. */
    fun hasKeyMaterial(): Boolean = ks.containsAlias(alias)

    @Synchronized
    fun put(role: String, verifier: Verifier) {
        checkRole(role)
        require(verifier.salt.size == 16 && verifier.digest.size == 32)
        require(verifier.iterations in 150_000..2_000_000)
        // 52 bytes is the 4-byte iteration count, then the 16-byte salt, then the 32-byte digest.
        val plain = ByteArray(52)
        // The finally block zeroes the plaintext even when encryption or saving throws.
        try {
            ByteBuffer.wrap(plain).putInt(verifier.iterations).put(verifier.salt).put(verifier.digest)
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.ENCRYPT_MODE, key(true))
            cipher.updateAAD(aad(role))
            val ciphertext = cipher.doFinal(plain)
            // The stored layout is the IV followed by the ciphertext with its tag appended.
            val record = cipher.iv + ciphertext
            if (!prefs.edit().putString(role, Base64.encodeToString(record, Base64.NO_WRAP)).commit())
                throw SecurityException("Cannot persist protected PIN verifier")
        } finally { plain.fill(0) }
    }

    @Synchronized
    fun get(role: String): Verifier? {
        checkRole(role)
        val encoded = prefs.getString(role, null) ?: return null
        val record = Base64.decode(encoded, Base64.NO_WRAP)
        // 80 bytes is a 12-byte IV, 52 bytes of ciphertext and a 16-byte tag.
        if (record.size != 80) throw SecurityException("Corrupt PIN verifier")
        val plain = try {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.DECRYPT_MODE, key(false), GCMParameterSpec(128, record.copyOfRange(0, 12)))
            cipher.updateAAD(aad(role))
            cipher.doFinal(record, 12, record.size - 12)
        } catch (e: Exception) {
            // A missing key, a wrong role or altered bytes all end here as a SecurityException.
            throw SecurityException("PIN verifier could not be decrypted; do not reset device identity", e)
        }
        return try {
            val buffer = ByteBuffer.wrap(plain)
            val iterations = buffer.int
            // The range is checked again after decryption, so a stored record cannot weaken the
            // key derivation settings.
            if (iterations !in 150_000..2_000_000) throw SecurityException("Invalid PIN KDF settings")
            val salt = ByteArray(16).also(buffer::get)
            val digest = ByteArray(32).also(buffer::get)
            Verifier(salt, digest, iterations)
        } finally {
            record.fill(0)
            plain.fill(0)
        }
    }

    @Synchronized
    fun wipeForLogout() {
        // Preferences are cleared first; if that commit fails, the key is kept.
        if (!prefs.edit().clear().commit()) throw SecurityException("Could not clear PIN verifiers")
        if (ks.containsAlias(alias)) ks.deleteEntry(alias)
    }
}

/**
 * The AES-GCM key under alias in the Keystore, made with create true when missing. A missing key
 * is never recreated for reading old records: it throws SecurityException(unavailable).
 * Randomized encryption makes the Keystore choose the IV, so callers read it back from cipher.iv.
 */
internal fun keystoreAesKey(ks: KeyStore, alias: String, create: Boolean, unavailable: String): SecretKey {
    (ks.getKey(alias, null) as? SecretKey)?.let { return it }
    if (!create) throw SecurityException(unavailable)
    val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
    generator.init(KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
        .setKeySize(256)
        .setRandomizedEncryptionRequired(true)
        .build())
    return generator.generateKey()
}
