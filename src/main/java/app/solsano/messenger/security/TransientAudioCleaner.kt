/*
 * Runs one pass over the cache attachments folder; a missing folder means nothing is done.
 */
package app.solsano.messenger.security

import android.content.Context
import java.io.File

/** Deletes cached voice recordings from the attachments cache directory. */
internal object TransientAudioCleaner {
    fun purge(context: Context) {
        val directory = File(context.cacheDir, "attachments")
        if (!directory.isDirectory) return
        directory.listFiles()?.forEach { file ->
            if (file.isFile && Regex("voice-[0-9]{1,20}\\.m4a").matches(file.name)) {
                // A failed or throwing delete is ignored and the loop continues.
                runCatching { file.delete() }
            }
        }
    }
}
