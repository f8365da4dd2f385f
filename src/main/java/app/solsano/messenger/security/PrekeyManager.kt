/*
 * Builds a prekey publication request. It gets or creates the device identity, signs the
 * signed-prekey public value with the identity private key, and generates oneTimeCount fresh P-256
 * pairs. Each private key is saved in the vault under "otp_priv_" plus a random UUID before its
 * public half and id go into the request.
 */
package app.solsano.messenger.security

import android.content.Context
import app.solsano.messenger.data.OneTimePrekeyDto
import app.solsano.messenger.data.PublishPrekeysRequest
import java.util.UUID

class PrekeyManager(context: Context) {
    private val vault = LocalVault(context)
    private val identityStore = DeviceIdentityStore(context)

    fun buildBundle(oneTimeCount: Int = 20): PublishPrekeysRequest {
        val identity = identityStore.getOrCreate()
        val identityPrivate = identityStore.identityPrivateB64()
        val signed = CryptoPrimitives.sign(identityPrivate, identity.signedPreKeyPublic)
        val publicOtps = mutableListOf<OneTimePrekeyDto>()
        // A count of zero or less makes no keys and leaves the list empty.
        repeat(oneTimeCount) {
            val key = CryptoPrimitives.generateP256()
            val keyId = UUID.randomUUID().toString()
            vault.put("otp_priv_$keyId", CryptoPrimitives.unb64(key.privateB64))
            publicOtps += OneTimePrekeyDto(keyId, key.publicB64)
        }
        return PublishPrekeysRequest(identity.deviceId, identity.identityPublicKey, identity.signedPreKeyPublic, signed, publicOtps)
    }
}
