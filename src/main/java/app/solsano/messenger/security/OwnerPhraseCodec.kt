/*
 * Converts 16 random bytes to and from a 12-word phrase from the BIP39 English list, and turns a
 * phrase into a 32-byte seed tied to a server and owner ID. generate passes fresh entropy to
 * fromEntropy. deriveEd25519Seed recovers and checks the entropy through toEntropy, then runs two
 * HMAC-SHA256 passes over it. Entropy and intermediate key buffers are zero-filled once they have
 * been used.
 */
package app.solsano.messenger.security

import java.security.MessageDigest
import java.security.SecureRandom
import java.text.Normalizer
import java.util.Locale
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

object OwnerPhraseCodec {
    private const val DOMAIN = "SOLSANO-OWNER-REPLACE-PHRASE-V1"
    private val random = SecureRandom()

    private fun sha(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes)
    private fun text(s: String) = s.toByteArray(Charsets.UTF_8)
    private fun checkWords(words: List<String>) {
        // Checks the size, uniqueness and three known positions, so a wrong or reordered list
        // fails before any index is used.
        require(words.size == 2048 && words.toSet().size == 2048 &&
            words[0] == "abandon" && words[3] == "about" && words[2047] == "zoo") {
            "Official BIP39 English words required"
        }
    }
    /**
     * Writes each byte as eight '0'/'1' characters; masking with 255 turns a byte such as -1 into
     * "11111111" instead of a signed form.
     */
    private fun bits(bytes: ByteArray) =
        bytes.joinToString("") { it.toInt().and(255).toString(2).padStart(8, '0') }

    fun fromEntropy(entropy: ByteArray, words: List<String>): String {
        checkWords(words)
        require(entropy.size == 16) { "128 bits required" }
        // 128 entropy bits plus a 4-bit checksum give 12 words of 11 bits each
        val bitstring = bits(entropy) + bits(sha(entropy)).take(4)
        return (0 until 12).joinToString(" ") {
            // Each 11-bit slice is in 0..2047, so it always indexes the list; the twelfth slice
            // holds the last seven entropy bits and all four checksum bits.
            words[bitstring.substring(it * 11, (it + 1) * 11).toInt(2)]
        }
    }

    fun generate(words: List<String>): String {
        val entropy = ByteArray(16)
        try {
            random.nextBytes(entropy)
            return fromEntropy(entropy, words)
        } finally {
            entropy.fill(0)
        }
    }

    fun toEntropy(phrase: String, words: List<String>): ByteArray {
        checkWords(words)
        val normalized = Normalizer.normalize(phrase, Normalizer.Form.NFKD)
            .trim().lowercase(Locale.ROOT)
            .split(Regex("\\s+"))
        require(normalized.size == 12 && normalized.all { it.matches(Regex("[a-z]+")) }) {
            "12 English words required"
        }
        val index = words.withIndex().associate { it.value to it.index }
        val bitstring = normalized.joinToString("") {
            (index[it] ?: error("Unknown word")).toString(2).padStart(11, '0')
        }
        val entropy = ByteArray(16) { bitstring.substring(it * 8, (it + 1) * 8).toInt(2).toByte() }
        // The 12 words give 132 bits: the first 128 rebuild the entropy, and the last four must
        // match the top four bits of its SHA-256.
        require(bitstring.substring(128) == bits(sha(entropy)).take(4)) { "Invalid checksum" }
        return entropy
    }

    fun deriveEd25519Seed(phrase: String, words: List<String>, serverId: String, ownerId: String): ByteArray {
        require(
            serverId.matches(Regex("[0-9a-f]{8}-(?:[0-9a-f]{4}-){3}[0-9a-f]{12}")) &&
                ownerId.matches(Regex("[0-9a-f]{8}-(?:[0-9a-f]{4}-){3}[0-9a-f]{12}"))
        )
        val entropy = toEntropy(phrase, words)
        // Two HMAC-SHA256 steps: extract with a salt bound to server and owner, then expand with a fixed label
        return try {
            // Hashing both IDs into the salt means the same phrase gives a different seed for each
            // server and owner pair.
            val salt = sha(text("$DOMAIN\n$serverId\n$ownerId\n"))
            val mac = Mac.getInstance("HmacSHA256")
            mac.init(SecretKeySpec(salt, "HmacSHA256"))
            val ikm = mac.doFinal(entropy)
            try {
                mac.init(SecretKeySpec(ikm, "HmacSHA256"))
                mac.doFinal(text("$DOMAIN\nED25519-RECOVERY-AUTH-ONLY\n") + byteArrayOf(1))
            } finally {
                ikm.fill(0)
            }
        } finally {
            entropy.fill(0)
        }
    }
}
