/*
 * Keeps a random 32-byte root key in memory only after a digit PIN unlocks it, and persists it
 * sealed twice: first with AES-GCM under a PBKDF2 key derived from the PIN, then with a
 * hardware-backed Android Keystore AES key. initialize creates the root and its record once,
 * unlock reverses both layers and holds a copy in root, and withUnlockedKey lends callers a
 * throwaway copy. Every public method synchronizes on the object, so the in-memory root and the
 * stored record change on one thread at a time. lock zeroes the root, while destroy also removes
 * the Keystore key and the record, after which unlock throws until initialize runs again.
 */
package app.solsano.messenger.security

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyInfo
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyStore
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec

object PinBoundLocalKeys {
    private const val META = "solsano_pinbound_root_v3"
    private const val RECORD = "sealed_root"
    private const val KEY_ALIAS = "solsano-pinbound-root-hardware-v3"
    private const val ITERATIONS = 600_000
    private const val ROOT_LENGTH = 32
    private const val flags = Base64.NO_WRAP
    private val random = SecureRandom()
    /**
     * Null means locked; the array is owned here and zeroed before being dropped, so callers only
     * ever receive copies.
     */
    private var root: ByteArray? = null

    @Synchronized
    fun isUnlocked() = root != null

    @Synchronized
    fun lock() {
        // Zeroing before dropping the reference overwrites the key bytes instead of leaving them
        // for the garbage collector.
        root?.fill(0)
        root = null
    }

    @Synchronized
    fun <T> withUnlockedKey(operation: (ByteArray) -> T): T {
        check(!EmergencyWipeBarrier.isBlocked()) { "Emergency wipe in progress" }
        // The operation works on a copy, so a later lock cannot wipe bytes mid-use and the
        // operation's changes never reach root.
        val key = root?.copyOf()
            ?: throw SecurityException("Solsano PIN required before accessing E2EE data")
        // The copy is zeroed even when operation throws, so callers must not keep the array beyond
        // the lambda.
        try { return operation(key) } finally { key.fill(0) }
    }

    @Synchronized
    fun hasSealedRoot(context: Context) =
        context.applicationContext.getSharedPreferences(META, Context.MODE_PRIVATE).contains(RECORD)

    /**
     * With create false a missing key throws instead of generating one, since a fresh key could
     * never open the existing record.
     */
    private fun key(create: Boolean): SecretKey {
        val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        (keyStore.getKey(KEY_ALIAS, null) as? SecretKey)?.let {
            requireHardwareBacked(it)
            return it
        }
        if (!create) throw SecurityException("PIN-bound hardware key missing: refuse recovery")
        val gen = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        gen.init(KeyGenParameterSpec.Builder(KEY_ALIAS, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setRandomizedEncryptionRequired(true)
            .setKeySize(256).build())
        val generated = gen.generateKey()
        // A generated key that is not inside secure hardware is deleted before rethrowing, so no
        // software key stays under the alias.
        try {
            requireHardwareBacked(generated)
            return generated
        } catch (error: Exception) {
            keyStore.deleteEntry(KEY_ALIAS)
            throw error
        }
    }

    private fun requireHardwareBacked(key: SecretKey) {
        val kf = SecretKeyFactory.getInstance(key.algorithm, "AndroidKeyStore")
        // KeyInfo reports where the key material lives.
        val info = kf.getKeySpec(key, KeyInfo::class.java) as KeyInfo
        if (!info.isInsideSecureHardware) {
            throw SecurityException("This device has no hardware-backed Android Keystore AES key")
        }
    }

    @Synchronized
    fun initialize(context: Context, pin: String) {
        check(!EmergencyWipeBarrier.isBlocked() && !WipeGuard(context).needsLocalCleanup()) { "Emergency cleanup must complete before creating new keys" }
        // The PIN must be 8 to 12 characters, all digits: "12345678" passes, while "1234567" or
        // "1234abcd" fails with IllegalArgumentException.
        require(pin.length in 8..12 && pin.all(Char::isDigit))
        if (hasSealedRoot(context)) throw SecurityException("PIN-bound root already exists")
        val oldRaw = context.applicationContext.getSharedPreferences("sconnect_vault", Context.MODE_PRIVATE)
        val oldV3 = context.applicationContext.getSharedPreferences("sconnect_vault_v3", Context.MODE_PRIVATE)
        // Any entry in either older preference file, or either alias checked below, stops setup,
        // so old secrets are neither imported nor overwritten.
        if (oldRaw.all.isNotEmpty() || oldV3.all.isNotEmpty()) {
            throw SecurityException("Alpha4 requires fresh test install: old E2EE secrets cannot be imported")
        }
        val store = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        if (store.containsAlias(KEY_ALIAS) || store.containsAlias("sconnect-local-vault-v1")) {
            throw SecurityException("Prior E2EE Keystore identity detected: use a clean test installation")
        }
        val plain = ByteArray(ROOT_LENGTH).also(random::nextBytes)
        val salt = ByteArray(16).also(random::nextBytes)
        var pinKey = ByteArray(0); var pinBlob = ByteArray(0)
        try {
            // The PIN layer yields a 12-byte IV, 32 bytes of ciphertext and a 16-byte tag, 60
            // bytes in all; the hardware pass adds another 16-byte tag for 76 bytes, inside the
            // 48..256 range unlock accepts.
            pinKey = PinBoundPrimitives.derive(pin, salt, ITERATIONS)
            pinBlob = PinBoundPrimitives.encrypt(pinKey, plain, "SOLSANO-ROOT-PIN-V3")
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            // The alias check above means key(true) generates a new key here; the Keystore chooses
            // the IV because randomized encryption is required, and that IV becomes the fourth
            // envelope field.
            cipher.init(Cipher.ENCRYPT_MODE, key(true))
            cipher.updateAAD("SOLSANO-ROOT-HARDWARE-V3".toByteArray(Charsets.UTF_8))
            val hardwareBlob = cipher.doFinal(pinBlob)
            // Envelope: version:iterations:salt:iv:ciphertext
            val stored = "v3:$ITERATIONS:${b64(salt)}:${b64(cipher.iv)}:${b64(hardwareBlob)}"
            // commit writes synchronously and its result is checked, so root is set only after the
            // record is on disk.
            if (!context.applicationContext.getSharedPreferences(META, Context.MODE_PRIVATE).edit().putString(RECORD, stored).commit()) {
                throw IllegalStateException("Cannot persist PIN-bound root")
            }
            // lock clears any earlier root before the copy is taken; plain itself is zeroed in the
            // finally block.
            lock(); root = plain.copyOf()
        } finally { plain.fill(0); salt.fill(0); pinKey.fill(0); pinBlob.fill(0) }
    }

    @Synchronized
    fun unlock(context: Context, pin: String) {
        check(!EmergencyWipeBarrier.isBlocked() && !WipeGuard(context).needsLocalCleanup()) { "Emergency cleanup must complete before unlocking" }
        // Locking first means a failed unlock never leaves an earlier root in place.
        lock()
        val record = context.applicationContext.getSharedPreferences(META, Context.MODE_PRIVATE)
            .getString(RECORD, null) ?: throw SecurityException("No PIN-bound root. Fresh setup required")
        // Base64 with NO_WRAP never emits a colon, so the record must split into exactly five
        // fields, the first being "v3".
        val parts = record.split(':'); if (parts.size != 5 || parts[0] != "v3") throw SecurityException("Invalid PIN-bound envelope")
        val count = parts[1].toIntOrNull() ?: throw SecurityException("Invalid root KDF")
        // The iteration count comes from the record but must lie in 600,000..2,000,000, the same
        // range derive accepts.
        if (count < ITERATIONS || count > 2_000_000) throw SecurityException("Untrusted root KDF")
        val salt = unb64(parts[2]); val nonce = unb64(parts[3]); val hardwareBlob = unb64(parts[4])
        // These lengths match what initialize writes: a 16-byte salt, a 12-byte nonce and a
        // 76-byte blob.
        if (salt.size != 16 || nonce.size != 12 || hardwareBlob.size !in 48..256) {
            throw SecurityException("Invalid PIN-bound envelope lengths")
        }; var pinKey = ByteArray(0); var pinBlob = ByteArray(0)
        try {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            // The hardware layer opens before the slow PBKDF2 run, so a missing key or an altered
            // blob fails here on the GCM tag check.
            cipher.init(Cipher.DECRYPT_MODE, key(false), GCMParameterSpec(128, nonce))
            cipher.updateAAD("SOLSANO-ROOT-HARDWARE-V3".toByteArray(Charsets.UTF_8))
            pinBlob = cipher.doFinal(hardwareBlob)
            pinKey = PinBoundPrimitives.derive(pin, salt, count)
            // A wrong PIN derives a wrong key, so the tag check throws instead of returning wrong
            // bytes.
            val plain = PinBoundPrimitives.decrypt(pinKey, pinBlob, "SOLSANO-ROOT-PIN-V3")
            try {
                if (plain.size != ROOT_LENGTH) throw SecurityException("Invalid E2EE root")
                root = plain.copyOf()
            } finally { plain.fill(0) }
        } catch (error: Exception) {
            // Every failure, a wrong PIN included, surfaces as one SecurityException with the
            // cause attached, and root stays null.
            lock(); throw SecurityException("PIN-bound E2EE key cannot be unlocked", error)
        } finally { pinBlob.fill(0); pinKey.fill(0); salt.fill(0); nonce.fill(0); hardwareBlob.fill(0) }
    }

    @Synchronized
    fun destroy(context: Context) {
        lock()
        val store = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        // With the hardware key gone, no copy of the record can be decrypted, even if clearing the
        // preferences below fails.
        if (store.containsAlias(KEY_ALIAS)) store.deleteEntry(KEY_ALIAS)
        if (!context.applicationContext.getSharedPreferences(META, Context.MODE_PRIVATE).edit().clear().commit()) {
            throw IllegalStateException("PIN-bound root erasure failed")
        }
    }

    private fun b64(raw: ByteArray) = Base64.encodeToString(raw, flags)
    /**
     * Malformed Base64 throws IllegalArgumentException.
     */
    private fun unb64(raw: String) = Base64.decode(raw, flags)
}
