/*
 * Draws one chat row in a lazy list. The object is itself a composable lambda over LazyItemScope
 * and an index, so it can be passed directly as item content. Each call reads the message at that
 * index, picks alignment and colors from its system and mine flags, and draws a bubble. A long
 * press on the row or the bubble toggles selection in the shared selectedMessages, a tap on the row
 * does so while a selection is active, and system messages are never selected. A tap on the bubble goes to handleMessageTap along with the caller-owned
 * reveal, camera, recording and playback states, which MessageBubbleContent also reads.
 */
package app.solsano.messenger.ui

import android.media.MediaRecorder
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import app.solsano.messenger.data.Conversation

/**
 * Needed because combinedClickable, used for both the row and the bubble, is marked experimental
 * in foundation.
 */
@OptIn(ExperimentalFoundationApi::class)
class ChatMessageItem(
    private val items: List<ChatUiMessage>,
    private val selectedMessages: MutableState<Set<Long>>,
    private val highSecurityEnabled: Boolean,
    private val revealedMessageId: MutableState<Long?>,
    private val pendingCameraJpeg: MutableState<ByteArray?>,
    private val showInAppCamera: MutableState<Boolean>,
    private val vm: AppViewModel,
    private val activeRecorder: MutableState<MediaRecorder?>,
    private val activeVoiceBuffer: MutableState<MemoryVoiceBuffer?>,
    private val isRecordingVoice: MutableState<Boolean>,
    private val mediaToView: MutableState<SConnectAttachment?>,
    private val voicePlayer: MutableState<android.media.MediaPlayer?>,
    private val playingVoiceId: MutableState<Long?>,
    private val voicePlaybackSource: MutableState<ByteArrayAndroidMediaDataSource?>,
    private val localError: MutableState<String?>,
    private val conversation: Conversation,
    private val voiceProgress: MutableFloatState,
    private val bookmarkedMessages: MutableState<Set<Long>>
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, i: Int) {
        // Indexes directly, so the item count given to the lazy list must not exceed items.size,
        // or this throws.
        val msg = items[i]
        // The system check comes first, so a system message that is also flagged mine is still
        // centered, not end-aligned.
        val alignment =
            when {
                msg.system -> Alignment.CenterHorizontally
                msg.mine -> Alignment.End
                else -> Alignment.Start
            }
        // Parsed once per composition and shared by the tap handler and the bubble body. System
        // messages never yield an attachment, so both see null for them.
        val attachment = if (!msg.system) parseSConnectAttachment(msg.text) else null

        Column(
            modifier =
            Modifier
                .fillMaxWidth()
                .background(
                    if (selectedMessages.value.contains(msg.id)) {
                        // Reading selectedMessages.value here subscribes the row to that state, so
                        // the full-width tint updates as soon as selection changes.
                        MaterialTheme.colorScheme.secondaryContainer.copy(alpha = 0.32f)
                    } else {
                        Color.Transparent
                    }
                ).combinedClickable(
                    onLongClick = ToggleMessageOnRowLongPress(msg, selectedMessages),
                    onClick = ToggleMessageWhileSelecting(msg, selectedMessages)
                ),
            horizontalAlignment = alignment,
            verticalArrangement = Arrangement.Top
        ) {
            // As with alignment, system wins over mine: a mine system message gets the translucent
            // surfaceVariant rather than primary.
            val bubbleColor =
                when {
                    msg.system ->
                        MaterialTheme.colorScheme.surfaceVariant
                            .copy(alpha = 0.72f)

                    msg.mine ->
                        MaterialTheme.colorScheme.primary
                            .copy(alpha = 0.88f)

                    else ->
                        MaterialTheme.colorScheme.surfaceVariant
                }
            // onPrimary is used only when the background is primary, which is exactly mine and not
            // system, so text keeps contrast with its bubble.
            val contentColor =
                if (msg.mine && !msg.system) {
                    MaterialTheme.colorScheme.onPrimary
                } else {
                    MaterialTheme.colorScheme.onSurface
                }
            Row(
                verticalAlignment = Alignment.Bottom,
                horizontalArrangement = if (msg.mine) Arrangement.End else Arrangement.Start
            ) {
                // Width is capped at 310dp so long texts wrap. The bubble's own clickable takes
                // taps inside it, so the row's handler only sees taps on the empty part of the
                // row. A long press behaves the same either way.
                Surface(
                    modifier = Modifier
                        .padding(horizontal = 0.dp, vertical = 4.dp)
                        .widthIn(max = 310.dp)
                        .combinedClickable(
                            onClick = {
                                handleMessageTap(
                                    msg,
                                    highSecurityEnabled,
                                    vm,
                                    attachment,
                                    selectedMessages,
                                    revealedMessageId,
                                    pendingCameraJpeg,
                                    showInAppCamera,
                                    activeRecorder,
                                    activeVoiceBuffer,
                                    isRecordingVoice,
                                    mediaToView,
                                    voicePlayer,
                                    playingVoiceId,
                                    voicePlaybackSource,
                                    localError
                                )
                            },
                            onLongClick = ToggleMessageOnBubbleLongPress(msg, selectedMessages)
                        ),
                    shape = MaterialTheme.shapes.large,
                    color = bubbleColor,
                    contentColor = contentColor,
                    tonalElevation = 1.dp
                ) {
                    // Receives the same state objects the tap handler mutates, so a reveal or a
                    // playback change made by a tap redraws this bubble.
                    MessageBubbleContent(
                        highSecurityEnabled,
                        msg,
                        attachment,
                        conversation,
                        revealedMessageId,
                        playingVoiceId,
                        voiceProgress,
                        bookmarkedMessages
                    )
                }
            }
        }
    }
}
