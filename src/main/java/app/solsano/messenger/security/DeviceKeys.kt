/*
 * Builds a DeviceBundle from two fresh EC pairs and a random UUID, returning only the Base64
 * public keys.
 */
package app.solsano.messenger.security

import android.util.Base64
import java.security.KeyPairGenerator
import java.security.SecureRandom
import java.util.UUID

object DeviceKeys {
    fun generate(): DeviceBundle {
        val identity = KeyPairGenerator.getInstance("EC").apply {
            // Key size 256 leaves the named curve to the provider default; the private keys are
            // never stored or returned.
            initialize(256, SecureRandom())
        }.generateKeyPair()
        val preKey = KeyPairGenerator.getInstance("EC").apply {
            initialize(256, SecureRandom())
        }.generateKeyPair()
        return DeviceBundle(
            deviceId = UUID.randomUUID().toString(),
            identityPublicKey = Base64.encodeToString(identity.public.encoded, Base64.NO_WRAP),
            signedPreKeyPublic = Base64.encodeToString(preKey.public.encoded, Base64.NO_WRAP)
        )
    }
}
