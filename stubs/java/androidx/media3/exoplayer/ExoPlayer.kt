/*
 * Stand-in for androidx.media3.exoplayer.ExoPlayer (Google's repository only), a device part: the
 * host has no video decoder, so prepare reads the media through its data source as the decoder
 * would and the player then counts as ready; playing shows nothing on the desktop.
 */
package androidx.media3.exoplayer

import android.content.Context
import androidx.media3.exoplayer.source.ProgressiveMediaSource

class ExoPlayer private constructor() {
    class Builder(@Suppress("UNUSED_PARAMETER") context: Context) {
        fun build() = ExoPlayer()
    }

    private var source: ProgressiveMediaSource? = null
    var playWhenReady = false

    /** Bytes read by prepare; -1 before prepare and after release. */
    var loadedBytes = -1L
        private set

    fun setMediaSource(mediaSource: ProgressiveMediaSource) {
        source = mediaSource
    }

    fun prepare() {
        val dataSource = checkNotNull(source) { "No media source" }.dataSourceFactory.createDataSource()
        dataSource.open()
        val buffer = ByteArray(8192)
        var total = 0L
        try {
            while (true) total += dataSource.read(buffer, 0, buffer.size).takeIf { it >= 0 } ?: break
        } finally {
            dataSource.close()
        }
        loadedBytes = total
    }

    fun release() {
        source = null
        loadedBytes = -1L
    }
}
