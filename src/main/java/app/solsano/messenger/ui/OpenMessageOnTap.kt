/*
 * Decides what a tap on a chat message does, checking cases in order and stopping at the first
 * that applies. An active selection toggles the message. In high-security mode, an unrevealed
 * message is revealed first. Otherwise a voice attachment toggles playback, any other attachment
 * opens in the viewer, and a plain message drops its reveal.
 */
package app.solsano.messenger.ui

import android.media.MediaPlayer
import android.media.MediaRecorder
import androidx.compose.runtime.MutableState

internal class OpenMessageOnTap(
    private val message: ChatUiMessage,
    private val highSecurityEnabled: Boolean,
    private val vm: AppViewModel,
    private val attachment: SConnectAttachment?,
    private val selectedMessages: MutableState<Set<Long>>,
    private val revealedMessageId: MutableState<Long?>,
    private val pendingCameraJpeg: MutableState<ByteArray?>,
    private val showInAppCamera: MutableState<Boolean>,
    private val activeRecorder: MutableState<MediaRecorder?>,
    private val activeVoiceBuffer: MutableState<MemoryVoiceBuffer?>,
    private val isRecordingVoice: MutableState<Boolean>,
    private val mediaToView: MutableState<SConnectAttachment?>,
    private val voicePlayer: MutableState<MediaPlayer?>,
    private val playingVoiceId: MutableState<Long?>,
    private val voicePlaybackSource: MutableState<ByteArrayAndroidMediaDataSource?>,
    private val localError: MutableState<String?>,
) : Function0<Unit> {
    override operator fun invoke() {
        // While any message is selected, a tap on a non-system message only toggles it and opens
        // nothing.
        if (!message.system &&
            selectedMessages.value.isNotEmpty()
        ) {
            toggleMessageSelection(message.id, selectedMessages)
            return
        }
        // In high-security mode the first tap only reveals the message content.
        if (highSecurityEnabled &&
            !message.system
        ) {
            val revealed = revealedMessageId.value
            val id = message.id
            // For example, with message 5 revealed, a tap on message 7 reveals 7 and returns
            // early, so its attachment opens only on a second tap.
            if (revealed == null || revealed != id) {
                // This runs before revealedMessageId is set below, so any reset it makes to that
                // state is overwritten by the new id, not the reverse.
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
                    voicePlaybackSource,
                )
                vm.revealHighSecurityMessage(message.id)
                revealedMessageId.value = message.id
                return
            }
        }
        if (attachment != null) {
            // Only the exact kind "voice" plays audio; every other kind goes to mediaToView.
            if (attachment.kind == "voice") {
                toggleVoicePlayback(
                    playingVoiceId,
                    voicePlayer,
                    voicePlaybackSource,
                    localError,
                    message.id,
                    attachment,
                )
            } else {
                mediaToView.value = attachment
            }
        } else {
            if (highSecurityEnabled &&
                !message.system
            ) {
                // Reaching here means this message was already revealed, so a second tap on it
                // hides the content again.
                revealedMessageId.value = null
            }
        }
    }
}
