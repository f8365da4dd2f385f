/*
 * Stand-in for androidx.media3.exoplayer.source.ProgressiveMediaSource (Google's repository only):
 * one media item read from start to end through a data source.
 */
package androidx.media3.exoplayer.source

import androidx.media3.common.MediaItem
import androidx.media3.datasource.DataSource

class ProgressiveMediaSource private constructor(val mediaItem: MediaItem, val dataSourceFactory: DataSource.Factory) {
    class Factory(private val dataSourceFactory: DataSource.Factory) {
        fun createMediaSource(mediaItem: MediaItem) = ProgressiveMediaSource(mediaItem, dataSourceFactory)
    }
}
