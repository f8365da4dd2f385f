/*
 * Supplies the software half of the sealing: PBKDF2-HMAC-SHA256 turns a PIN and a 16-byte salt
 * into a 32-byte AES key, and AES-GCM seals data in a packed layout of a 12-byte IV followed by
 * ciphertext and a 16-byte tag. The associated string is bound as AAD, so decrypt must receive the
 * same label that encrypt used.
 */
package app.solsano.messenger.security

import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

object PinBoundPrimitives {
    fun derive(pin: String, salt: ByteArray, iterations: Int): ByteArray {
        require(salt.size == 16 && iterations in 600_000..2_000_000)
        // 256 is the output length in bits, giving the 32-byte key that encrypt requires.
        val spec = PBEKeySpec(pin.toCharArray(), salt, iterations, 256)
        // clearPassword wipes the spec's copy of the characters.
        return try { SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded } finally { spec.clearPassword() }
    }

    fun encrypt(key: ByteArray, plaintext: ByteArray, associated: String): ByteArray {
        require(key.size == 32)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"))
        cipher.updateAAD(associated.toByteArray(Charsets.UTF_8))
        // The provider picks a random 12-byte IV at each init, and prefixing it lets decrypt
        // recover it.
        return cipher.iv + cipher.doFinal(plaintext)
    }

    fun decrypt(key: ByteArray, packed: ByteArray, associated: String): ByteArray {
        // 28 is the smallest valid size: 12 IV bytes plus a 16-byte tag for an empty plaintext.
        require(key.size == 32 && packed.size >= 28)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, packed.copyOfRange(0, 12)))
        cipher.updateAAD(associated.toByteArray(Charsets.UTF_8))
        return cipher.doFinal(packed, 12, packed.size - 12)
    }
}
