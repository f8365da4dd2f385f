/*
 * Persists a device's identity: a random ID plus identity and signed-prekey P-256 pairs, kept as
 * five LocalVault records, with the ID mirrored to a non-secret preferences cache. getOrCreate
 * either proves that the stored pairs match or generates and saves new ones, and
 * rotateForReplacement wipes local history and keys before calling it. The signing and key-export
 * methods read private keys from the vault on every call.
 */
package app.solsano.messenger.security

import android.content.Context
import android.util.Base64
import app.solsano.messenger.storage.EncryptedMessageStore
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.SecureRandom
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.security.spec.PKCS8EncodedKeySpec
import java.util.UUID

class DeviceIdentityStore(private val context: Context) {
    private val vault = LocalVault(context)

    fun getOrCreate(): PersistentDeviceIdentity {
        val storedId = vault.get("device_id")?.toString(Charsets.UTF_8)
        val storedIdentityPub = vault.get("identity_pub")?.toString(Charsets.UTF_8)
        val storedPreKeyPub = vault.get("signed_pre_pub")?.toString(Charsets.UTF_8)
        val storedIdentityPrv = vault.get("identity_priv")
        val storedPreKeyPrv = vault.get("signed_pre_priv")
        // Only presence flags for the five records are passed; when canCreate is false, the stored
        // records are treated as an existing identity that must be proven rather than overwritten.
        val canCreate = IdentityIntegrity.canCreate(
            listOf(
                storedId != null, storedIdentityPub != null, storedPreKeyPub != null,
                storedIdentityPrv != null, storedPreKeyPrv != null
            )
        )
        if (!canCreate) {
            try {
                // Each pair is proven by signing its own stored public string with the private key
                // and verifying with that public key, so a mismatched pair throws instead of being
                // silently replaced.
                val identitySig = CryptoPrimitives.sign(CryptoPrimitives.b64(storedIdentityPrv!!), storedIdentityPub!!)
                val preKeySig = CryptoPrimitives.sign(CryptoPrimitives.b64(storedPreKeyPrv!!), storedPreKeyPub!!)
                val ok = CryptoPrimitives.verify(storedIdentityPub, storedIdentityPub, identitySig) &&
                    CryptoPrimitives.verify(storedPreKeyPub, storedPreKeyPub, preKeySig)
                if (!ok) throw SecurityException("Device identity key pair mismatch; refusing key replacement")
                publishPublicId(storedId!!)
                return PersistentDeviceIdentity(storedId, storedIdentityPub, storedPreKeyPub)
            } finally {
                storedIdentityPrv?.fill(0)
                storedPreKeyPrv?.fill(0)
            }
        } else {
            storedIdentityPrv?.fill(0)
            storedPreKeyPrv?.fill(0)
        }

        val identityKey = generateEcPair()
        val preKey = generateEcPair()
        val deviceId = UUID.randomUUID().toString()
        val identityPub = Base64.encodeToString(identityKey.public.encoded, Base64.NO_WRAP)
        val preKeyPub = Base64.encodeToString(preKey.public.encoded, Base64.NO_WRAP)

        // Private keys are written as their encoded bytes, which signDeviceChallenge decodes with
        // PKCS8EncodedKeySpec.
        vault.put("device_id", deviceId.toByteArray(Charsets.UTF_8))
        vault.put("identity_pub", identityPub.toByteArray(Charsets.UTF_8))
        vault.put("identity_priv", identityKey.private.encoded)
        vault.put("signed_pre_pub", preKeyPub.toByteArray(Charsets.UTF_8))
        vault.put("signed_pre_priv", preKey.private.encoded)
        publishPublicId(deviceId)
        return PersistentDeviceIdentity(deviceId, identityPub, preKeyPub)
    }

    fun rotateForReplacement(): PersistentDeviceIdentity {
        // Destroy old private keys and local message history before generating a new identity.
        EncryptedMessageStore(context).wipe()
        vault.clearRecordsKeepingRoot()
        TransientAudioCleaner.purge(context)
        // This app-private cache is non-secret, but it is cleared together with the identity.
        context.applicationContext.getSharedPreferences("solsano_public_device_id_v3", Context.MODE_PRIVATE)
            .edit().clear().commit()
        // The cache was already cleared with commit, so publishPublicId inside getOrCreate finds
        // no old ID and does not throw on the fresh UUID.
        return getOrCreate()
    }

    private fun publishPublicId(deviceId: String) {
        val prefs = context.applicationContext.getSharedPreferences("solsano_public_device_id_v3", Context.MODE_PRIVATE)
        val cached = prefs.getString("device_id", null)
        // An empty cache or the same ID passes; only a different cached ID counts as a conflict.
        if (cached != null && cached != deviceId) {
            throw SecurityException("Public device ID cache conflicts with protected identity")
        }
        // check throws IllegalStateException if the synchronous write fails, so callers never
        // receive an ID that was not cached.
        check(prefs.edit().putString("device_id", deviceId).commit())
    }

    // Non-secret public cache; it is cleared on identity rotation and stores no private material.
    fun existingDeviceId(): String? =
        if (!PinBoundLocalKeys.hasSealedRoot(context) || WipeGuard(context).needsPostWipeRotation()) null
        else context.applicationContext
            .getSharedPreferences("solsano_public_device_id_v3", Context.MODE_PRIVATE)
            .getString("device_id", null)

    fun signDeviceChallenge(challenge: String): String? {
        // Returns null only when no identity private key is stored; decoding or signing errors
        // propagate, and the bytes are zeroed in finally either way.
        val priv = vault.get("identity_priv") ?: return null
        try {
            val key = KeyFactory.getInstance("EC").generatePrivate(PKCS8EncodedKeySpec(priv))
            val sig = Signature.getInstance("SHA256withECDSA")
            sig.initSign(key)
            sig.update(challenge.toByteArray(Charsets.UTF_8))
            return Base64.encodeToString(sig.sign(), Base64.NO_WRAP)
        } finally {
            priv.fill(0)
        }
    }

    // Explicit name for wipe requests; same device-key proof as signDeviceChallenge.
    fun signWipeChallenge(nonce: String): String? = signDeviceChallenge(nonce)

    /**
     * These getters throw IllegalStateException through error when the record is absent, unlike
     * oneTimePreKeyPrivateB64, which returns null.
     */
    fun identityPrivateB64(): String = vault.get("identity_priv")?.let(CryptoPrimitives::b64)
        ?: error("identity private key missing")

    fun signedPreKeyPrivateB64(): String = vault.get("signed_pre_priv")?.let(CryptoPrimitives::b64)
        ?: error("signed prekey private key missing")

    fun identityPublicB64(): String = vault.get("identity_pub")?.toString(Charsets.UTF_8)
        ?: error("identity public key missing")

    /**
     * One-time prekeys are stored per id under an otp_priv_ prefix, so deleteOneTimePreKey with
     * the same id removes exactly that record.
     */
    fun oneTimePreKeyPrivateB64(id: String): String? = vault.get("otp_priv_$id")?.let(CryptoPrimitives::b64)

    fun deleteOneTimePreKey(id: String) {
        vault.delete("otp_priv_$id")
    }

    private fun generateEcPair(): KeyPair {
        val gen = KeyPairGenerator.getInstance("EC")
        // Keys are generated in software with a fresh SecureRandom, so their encoded private bytes
        // can be stored in the vault.
        gen.initialize(ECGenParameterSpec("secp256r1"), SecureRandom())
        return gen.generateKeyPair()
    }
}
