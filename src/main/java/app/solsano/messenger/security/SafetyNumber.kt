/*
 * Turns two identity keys into one order-independent digit string by hashing their sorted,
 * pipe-joined text with SHA-256.
 */
package app.solsano.messenger.security

import java.security.MessageDigest

object SafetyNumber {
    /**
     * Always returns twelve five-digit groups: 32 digest bytes give 96 digits, cut to 60, and
     * masking turns a byte like -1 into "255".
     */
    fun calculate(localIdentityPublicB64: String, peerIdentityPublicB64: String): String {
        // Sorting the keys makes both parties compute the same number.
        val ordered = listOf(localIdentityPublicB64, peerIdentityPublicB64).sorted()
        val digest = MessageDigest.getInstance("SHA-256").digest("${ordered[0]}|${ordered[1]}".toByteArray())
        // Each byte becomes three decimal digits; the first 60 digits are shown in groups of five.
        return digest.joinToString("") { "%03d".format(it.toInt() and 0xff) }
            .take(60)
            .chunked(5)
            .joinToString(" ")
    }
}
