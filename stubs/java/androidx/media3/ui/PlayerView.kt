/*
 * Stand-in for androidx.media3.ui.PlayerView (Google's repository only): the view that shows a
 * player and its controls.
 */
package androidx.media3.ui

import android.content.Context
import android.widget.FrameLayout
import androidx.media3.exoplayer.ExoPlayer

class PlayerView(context: Context) : FrameLayout(context) {
    var useController = true
    var player: ExoPlayer? = null
}
