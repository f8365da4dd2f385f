/*
 * Serves an in-memory byte array to Android media APIs, with synchronized access and an optional
 * zero-fill on close.
 */
package app.solsano.messenger.ui

import android.media.MediaDataSource

class ByteArrayAndroidMediaDataSource(
    private val bytes: ByteArray,
    private val wipeOnClose: Boolean = false,
) : MediaDataSource() {
    private var closed = false

    @Synchronized override fun getSize(): Long = if (closed) 0L else bytes.size.toLong()

    @Synchronized override fun readAt(position: Long, buffer: ByteArray, offset: Int, size: Int): Int {
        // After close, reads report end of stream and the size reports zero.
        if (closed || position < 0 || position >= bytes.size) return -1
        if (size == 0) return 0
        // The count is clamped to the bytes remaining: with 10 bytes, position 8 and size 4, it
        // copies 2.
        val count = minOf(size, bytes.size - position.toInt())
        System.arraycopy(bytes, position.toInt(), buffer, offset, count)
        return count
    }

    @Synchronized override fun close() {
        if (closed) return
        closed = true
        if (wipeOnClose) bytes.fill(0)
    }
}
