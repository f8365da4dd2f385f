/*
 * Keeps a voice recording in an anonymous in-memory file rather than on disk. open creates it, a
 * recorder writes through outputFileDescriptor, readLimited copies the bytes out, and close wipes
 * and releases it. Every method synchronises on the instance. After close, both accessors throw
 * IllegalStateException.
 */
package app.solsano.messenger.ui

import android.os.Build
import android.system.Os
import android.system.OsConstants
import java.io.Closeable
import java.io.FileDescriptor

/**
 * Anonymous in-memory file holding one voice recording, read back with a size limit.
 */
class MemoryVoiceBuffer private constructor(
    private var fd: FileDescriptor?,
) : Closeable {
    companion object {
        const val MAX_VOICE_BYTES = 450_000

        fun open(): MemoryVoiceBuffer {
            // Os.memfd_create needs API 30, so older devices get UnsupportedOperationException
            // instead.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                throw UnsupportedOperationException(
                    "Voice recording requires Android 11 or newer",
                )
            }
            // MFD_CLOEXEC keeps the descriptor from being inherited by exec'd processes.
            return MemoryVoiceBuffer(
                Os.memfd_create("solsano-voice", OsConstants.MFD_CLOEXEC),
            )
        }
    }

    @Synchronized
    fun outputFileDescriptor(): FileDescriptor =
        fd ?: throw IllegalStateException("Voice buffer already closed")

    @Synchronized
    fun readLimited(): ByteArray {
        val descriptor = fd ?: throw IllegalStateException("Voice buffer already closed")
        // Seeking to the end gives the file size, whatever position the writer left behind.
        val byteLength = Os.lseek(descriptor, 0L, OsConstants.SEEK_END)
        if (byteLength <= 0L) throw IllegalStateException("Empty voice recording")
        // A 450,001-byte recording throws here, and the cap also keeps the later toInt conversion
        // in range.
        if (byteLength > MAX_VOICE_BYTES) throw VoiceRecordingTooLargeException()
        // Rewinds to the start, since the size probe left the position at the end.
        Os.lseek(descriptor, 0L, OsConstants.SEEK_SET)
        val output = ByteArray(
            byteLength.toInt(),
        )
        try {
            var offset = 0
            while (offset < output.size) {
                val read = Os.read(
                    descriptor,
                    output,
                    offset,
                    output.size - offset,
                )
                // Os.read may return fewer bytes than asked, so the loop resumes at offset; a
                // result of zero means the data ended early.
                if (read <= 0) throw IllegalStateException("Incomplete voice recording")
                offset += read
            }
            return output
        } catch (throwable: Throwable) {
            // The partial copy is zeroed before rethrowing, so no audio is left in the discarded
            // array.
            output.fill(0)
            throw throwable
        }
    }

    @Synchronized
    override fun close() {
        val descriptor = fd ?: return
        // Clearing fd first makes a second close a no-op and makes later accessors throw.
        fd = null
        try {
            // Truncating to zero drops the recording's contents; a failure is ignored so that the
            // descriptor is still closed.
            Os.ftruncate(descriptor, 0L)
        } catch (_: Exception) {
        }
        Os.close(descriptor)
    }
}
