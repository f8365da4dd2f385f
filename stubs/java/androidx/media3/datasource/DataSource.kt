/*
 * Stand-in for androidx.media3.datasource.DataSource (Google's repository only): a source of media
 * bytes that the player opens, reads and closes.
 */
package androidx.media3.datasource

interface DataSource {
    /** Opens the source and returns its length in bytes. */
    fun open(): Long

    /** Reads up to length bytes, or returns -1 at the end. */
    fun read(buffer: ByteArray, offset: Int, length: Int): Int

    fun close()

    fun interface Factory {
        fun createDataSource(): DataSource
    }
}
