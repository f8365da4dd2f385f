/*
 * Keeps one P-256 signing key pair inside the Android Keystore under a fixed alias, creating it on
 * demand, exporting its public key as Base64 and signing messages with it. Every create, rotate
 * and sign path first checks EmergencyWipeBarrier, and logout deletes the entry and confirms it is
 * gone.
 */
package app.solsano.messenger.security

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.Signature
import java.security.spec.ECGenParameterSpec

class DeviceAuthKeyStore {
    private val alias = "solsano-device-auth-v2"
    /**
     * The Android Keystore must be loaded with load(null) before any alias lookup.
     */
    private val ks = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
    fun exists() = ks.containsAlias(alias)
    @Synchronized
    fun wipeForLogout() {
        if (ks.containsAlias(alias)) ks.deleteEntry(alias)
        // Checks again after deleting, so a logout never returns normally while the key still
        // exists.
        if (ks.containsAlias(alias)) throw IllegalStateException("Device Auth Key still present after logout")
    }
    fun rotateForReplacement(): String {
        if (EmergencyWipeBarrier.isBlocked()) throw IllegalStateException("Local wipe in progress")
        if (exists()) ks.deleteEntry(alias)
        return getOrCreatePublicKey()
    }
    fun getOrCreatePublicKey(): String {
        if (EmergencyWipeBarrier.isBlocked()) throw IllegalStateException("Local wipe in progress")
        if (!exists()) {
            val gen = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore")
            gen.initialize(KeyGenParameterSpec.Builder(
                alias, KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY
            ).setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
             .setDigests(KeyProperties.DIGEST_SHA256).build())
            gen.generateKeyPair()
        }
        // Reads the public key from the certificate the keystore stores with the pair; NO_WRAP
        // keeps the Base64 on one line.
        return Base64.encodeToString(ks.getCertificate(alias).publicKey.encoded, Base64.NO_WRAP)
    }
    fun sign(message: String): String? = runCatching {
        // This return exits sign itself, because runCatching is inline; any exception thrown while
        // signing also makes sign return null.
        if (EmergencyWipeBarrier.isBlocked() || !exists()) return null
        val sig = Signature.getInstance("SHA256withECDSA")
        sig.initSign(ks.getKey(alias, null) as PrivateKey)
        sig.update(message.toByteArray())
        Base64.encodeToString(sig.sign(), Base64.NO_WRAP)
    }.getOrNull()
}
