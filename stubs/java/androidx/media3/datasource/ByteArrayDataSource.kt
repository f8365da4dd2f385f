/*
 * Stand-in for androidx.media3.datasource.ByteArrayDataSource (Google's repository only): media
 * read straight from a byte array in memory.
 */
package androidx.media3.datasource

class ByteArrayDataSource(private val data: ByteArray) : DataSource {
    private var position = 0

    override fun open(): Long {
        position = 0
        return data.size.toLong()
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        if (position >= data.size) return -1
        val count = minOf(length, data.size - position)
        data.copyInto(buffer, offset, position, position + count)
        position += count
        return count
    }

    override fun close() {}
}
