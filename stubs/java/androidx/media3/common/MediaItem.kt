/*
 * Stand-in for androidx.media3.common.MediaItem (Google's repository only): the address of one
 * piece of media.
 */
package androidx.media3.common

class MediaItem private constructor(val uri: String) {
    companion object {
        fun fromUri(uri: String) = MediaItem(uri)
    }
}
