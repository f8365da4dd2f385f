/*
 * Cleanup for the chat screen's DisposableEffect. When the effect leaves composition or its keys
 * change, dispose first detaches the lifecycle observer from the host activity. It then passes the
 * screen's shared camera, recording, reveal, media-viewer and voice playback states to
 * concealSensitiveContent, so the screen is not left with state still set after it goes away.
 */
package app.solsano.messenger.ui

import android.media.MediaRecorder
import androidx.activity.ComponentActivity
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.lifecycle.LifecycleEventObserver

class ChatScreenDisposeEffect(
    private val hostActivity: ComponentActivity,
    private val observer: LifecycleEventObserver,
    private val highSecurityEnabled: Boolean,
    private val vm: AppViewModel,
    private val pendingCameraJpeg: MutableState<ByteArray?>,
    private val showInAppCamera: MutableState<Boolean>,
    private val activeRecorder: MutableState<MediaRecorder?>,
    private val activeVoiceBuffer: MutableState<MemoryVoiceBuffer?>,
    private val isRecordingVoice: MutableState<Boolean>,
    private val revealedMessageId: MutableState<Long?>,
    private val mediaToView: MutableState<SConnectAttachment?>,
    private val voicePlayer: MutableState<android.media.MediaPlayer?>,
    private val playingVoiceId: MutableState<Long?>,
    private val voicePlaybackSource: MutableState<ByteArrayAndroidMediaDataSource?>
) : DisposableEffectResult {
    override fun dispose() {
        // The activity's lifecycle holds its observers, so without this the observer would keep
        // receiving events and keep the screen's states alive after disposal.
        hostActivity.lifecycle.removeObserver(observer)
        concealSensitiveContent(
            highSecurityEnabled,
            vm,
            pendingCameraJpeg,
            showInAppCamera,
            activeRecorder,
            activeVoiceBuffer,
            isRecordingVoice,
            revealedMessageId,
            mediaToView,
            voicePlayer,
            playingVoiceId,
            voicePlaybackSource
        )
    }
}
