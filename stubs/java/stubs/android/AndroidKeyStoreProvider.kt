/*
 * Stand-in for the phone's AndroidKeyStore JCA provider, which Robolectric lacks: AES keys and
 * EC key pairs made from KeyGenParameterSpec are kept under their alias for the running app
 * (a fresh store for each Robolectric application) and reported through KeyInfo as inside secure
 * hardware (TEE), as on the phone. Only what the app calls is served: KeyStore "AndroidKeyStore",
 * KeyGenerator "AES", KeyPairGenerator "EC" and SecretKeyFactory "AES". Ciphers and signatures run
 * in the ordinary providers with these keys. Where the start command keeps a phone between runs
 * (system property stubs.phone.dir), the keys are kept in its file "keystore" too.
 */
package stubs.android

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyInfo
import android.security.keystore.KeyProperties
import okhttp3.tls.HeldCertificate
import java.io.File
import java.io.InputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.io.OutputStream
import java.io.Serializable
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStoreSpi
import java.security.PrivateKey
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.security.spec.ECGenParameterSpec
import java.security.spec.KeySpec
import java.util.Collections
import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.SecretKeyFactorySpi
import javax.crypto.spec.SecretKeySpec

class AndroidKeyStoreProvider : Provider(NAME, "1.0", "Stand-in for the Android Keystore") {
    init {
        put("KeyStore.$NAME", Store::class.java.name)
        put("KeyGenerator.AES", AesGenerator::class.java.name)
        put("KeyPairGenerator.EC", EcGenerator::class.java.name)
        put("SecretKeyFactory.AES", AesInfoFactory::class.java.name)
    }

    private class Entry(val spec: KeyGenParameterSpec, val key: Key, val certificate: Certificate? = null, val created: Date = Date())

    /** An entry as the phone's file keeps it: the key, and the parts of its spec that the app sets. */
    private class Kept(
        val key: Key, val certificate: Certificate?, val created: Date, val purposes: Int, val keySize: Int,
        val blockModes: Array<String>, val paddings: Array<String>, val digests: Array<String>?,
    ) : Serializable

    companion object {
        const val NAME = "AndroidKeyStore"
        private var entries = ConcurrentHashMap<String, Entry>()

        /**
         * Puts a fresh provider, with an empty store, last in the JVM's provider list (last, so
         * that KeyPairGenerator.getInstance("EC") without a provider stays the ordinary one, as on
         * the phone). Called when Robolectric sets up each application. A kept phone's store starts
         * with the keys of its last run.
         */
        fun install() {
            entries = load()
            Security.removeProvider(NAME)
            Security.addProvider(AndroidKeyStoreProvider())
        }

        private val file get() = System.getProperty("stubs.phone.dir")?.let { File(it, "keystore") }

        /** The kept phone's keys, or an empty store (always in tests). */
        @Suppress("UNCHECKED_CAST")
        private fun load(): ConcurrentHashMap<String, Entry> {
            val kept = file?.takeIf { it.exists() }?.let { f -> ObjectInputStream(f.inputStream()).use { it.readObject() as Map<String, Kept> } }
            return ConcurrentHashMap(kept.orEmpty().mapValues { (alias, k) ->
                val spec = KeyGenParameterSpec.Builder(alias, k.purposes).setBlockModes(*k.blockModes).setEncryptionPaddings(*k.paddings)
                    .apply { if (k.keySize > 0) setKeySize(k.keySize); k.digests?.let { setDigests(*it) } }.build()
                Entry(spec, k.key, k.certificate, k.created)
            })
        }

        /** Writes the store after each change, when the phone is kept. */
        @Synchronized
        private fun save() {
            val kept = file ?: return
            val all = HashMap(entries.mapValues { (_, e) ->
                Kept(e.key, e.certificate, e.created, e.spec.purposes, e.spec.keySize, e.spec.blockModes, e.spec.encryptionPaddings,
                    if (e.spec.isDigestsSpecified) e.spec.digests else null)
            })
            ObjectOutputStream(kept.outputStream()).use { it.writeObject(all) }
        }

        private fun spec(params: AlgorithmParameterSpec?) =
            params as? KeyGenParameterSpec ?: throw java.security.InvalidAlgorithmParameterException("KeyGenParameterSpec required")
    }

    class Store : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
        override fun engineContainsAlias(alias: String) = entries.containsKey(alias)
        override fun engineDeleteEntry(alias: String) { entries.remove(alias); save() }
        override fun engineGetKey(alias: String, password: CharArray?) = entries[alias]?.key
        override fun engineGetCertificate(alias: String) = entries[alias]?.certificate
        override fun engineGetCertificateChain(alias: String) = entries[alias]?.certificate?.let { arrayOf(it) }
        override fun engineGetCreationDate(alias: String) = entries[alias]?.created
        override fun engineAliases() = Collections.enumeration(entries.keys.toList())
        override fun engineSize() = entries.size
        override fun engineIsKeyEntry(alias: String) = entries.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate) = entries.entries.firstOrNull { it.value.certificate == cert }?.key
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) = unsupported()
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) = unsupported()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = unsupported()
        override fun engineStore(stream: OutputStream?, password: CharArray?) = unsupported()
        // Keys are made inside the keystore only, as the app does; importing is not served.
        private fun unsupported(): Nothing = throw UnsupportedOperationException("Not served by the keystore stand-in")
    }

    class AesGenerator : KeyGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null
        private var random = SecureRandom()

        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            spec = spec(params)
            if (random != null) this.random = random
        }
        override fun engineInit(random: SecureRandom?) = throw IllegalStateException("KeyGenParameterSpec required")
        override fun engineInit(keysize: Int, random: SecureRandom?) = throw IllegalStateException("KeyGenParameterSpec required")

        override fun engineGenerateKey(): SecretKey {
            val spec = checkNotNull(spec) { "Not initialized" }
            val size = if (spec.keySize > 0) spec.keySize else 256
            val key = SecretKeySpec(ByteArray(size / 8).also(random::nextBytes), "AES")
            entries[spec.keystoreAlias] = Entry(spec, key)
            save()
            return key
        }
    }

    class EcGenerator : KeyPairGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null

        override fun initialize(params: AlgorithmParameterSpec?, random: SecureRandom?) { spec = spec(params) }
        override fun initialize(keysize: Int, random: SecureRandom?) = throw IllegalStateException("KeyGenParameterSpec required")

        override fun generateKeyPair(): KeyPair {
            val spec = checkNotNull(spec) { "Not initialized" }
            val pair = KeyPairGenerator.getInstance("EC").apply {
                initialize(spec.algorithmParameterSpec ?: ECGenParameterSpec("secp256r1"))
            }.generateKeyPair()
            // The phone keeps a self-signed certificate with each pair; getCertificate reads the
            // public key from it.
            val certificate = HeldCertificate.Builder().keyPair(pair).commonName(spec.keystoreAlias).build().certificate
            entries[spec.keystoreAlias] = Entry(spec, pair.private, certificate)
            save()
            return pair
        }
    }

    /** Answers getKeySpec(key, KeyInfo) for a key this keystore holds. */
    class AesInfoFactory : SecretKeyFactorySpi() {
        override fun engineGetKeySpec(key: SecretKey, keySpec: Class<*>): KeySpec {
            require(keySpec == KeyInfo::class.java) { "Only KeyInfo is served" }
            val (alias, entry) = entries.entries.firstOrNull { it.value.key == key }
                ?.let { it.key to it.value } ?: throw java.security.spec.InvalidKeySpecException("Key not in the keystore")
            val spec = entry.spec
            return KeyInfo(
                alias, true, KeyProperties.ORIGIN_GENERATED, key.encoded.size * 8,
                spec.keyValidityStart, spec.keyValidityForOriginationEnd, spec.keyValidityForConsumptionEnd,
                spec.purposes, spec.encryptionPaddings, spec.signaturePaddings,
                if (spec.isDigestsSpecified) spec.digests else emptyArray(), spec.blockModes,
                spec.isUserAuthenticationRequired, spec.userAuthenticationValidityDurationSeconds, spec.userAuthenticationType,
                spec.isUserAuthenticationRequired, spec.isUserAuthenticationValidWhileOnBody, spec.isUnlockedDeviceRequired,
                spec.isUserPresenceRequired, spec.isInvalidatedByBiometricEnrollment, spec.isUserConfirmationRequired,
                KeyProperties.SECURITY_LEVEL_TRUSTED_ENVIRONMENT, KeyProperties.UNRESTRICTED_USAGE_COUNT,
            )
        }
        override fun engineGenerateSecret(keySpec: KeySpec?): SecretKey = throw UnsupportedOperationException("Not served by the keystore stand-in")
        override fun engineTranslateKey(key: SecretKey?): SecretKey = throw UnsupportedOperationException("Not served by the keystore stand-in")
    }
}
