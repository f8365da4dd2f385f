/*
 * Reads a stream into a new array of at most maxBytes bytes and returns null when the input is
 * longer. The scratch buffer is zeroed afterward.
 */
package app.solsano.messenger.ui

import java.io.InputStream

object BoundedAttachmentReader {
    fun read(input: InputStream, maxBytes: Int): ByteArray? {
        require(maxBytes in 1..8 * 1024 * 1024)
        // One extra byte of room reveals input longer than maxBytes.
        val buffer = ByteArray(maxBytes + 1)
        var count = 0
        try {
            while (count < buffer.size) {
                val read = input.read(buffer, count, buffer.size - count)
                if (read < 0) break
                // A zero-length read falls back to a single-byte read, so the loop still advances
                // or detects end of stream.
                if (read == 0) {
                    val value = input.read()
                    if (value < 0) break
                    buffer[count] = value.toByte()
                    count += 1
                } else {
                    count += read
                }
            }
            // With maxBytes 4, a 5-byte stream fills all 5 slots, so the result is null.
            if (count > maxBytes) return null
            return buffer.copyOf(count)
        } finally {
            buffer.fill(0)
        }
    }
}
