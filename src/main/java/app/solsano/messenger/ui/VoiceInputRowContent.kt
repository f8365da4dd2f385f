/*
 * Renders one chat input row: an attachment button, a text field of up to four lines, and a round
 * mic button for hold-to-record voice messages. All state lives in holders the caller owns. The
 * row reads them to set enabled flags and colours, and writes only the text and the sheet flag
 * itself. Everything about recording goes to chatScreenPointerInput: the permission launcher, the
 * buffer and recorder holders, the waveform list, the error state and the view model. While
 * recording, VoiceInputBox draws the text field's decoration from the waveform and text
 * state.
 */
package app.solsano.messenger.ui

import android.media.MediaRecorder
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp

@Composable
internal fun VoiceInputRowContent(
    state: UiState,
    textState: MutableState<String>,
    micPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    vm: AppViewModel,
    showAttachmentSheetState: MutableState<Boolean>,
    isRecordingVoiceState: MutableState<Boolean>,
    recordingWaveform: SnapshotStateList<Int>,
    micPermissionGrantedState: MutableState<Boolean>,
    activeVoiceBufferState: MutableState<MemoryVoiceBuffer?>,
    activeRecorderState: MutableState<MediaRecorder?>,
    localErrorState: MutableState<String?>,
) {
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 4.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // The attachment button and text field share this gate. The mic button does not read it.
        // Instead, its pointer handler restarts on the same two flags.
        val inputEnabled = !state.loading && !state.identityChanged
        // Tapping only sets the sheet flag to true. Closing the sheet has to reset that flag from
        // somewhere else.
        IconButton(
            onClick = { showAttachmentSheetState.value = true },
            modifier = Modifier.size(38.dp),
            enabled = inputEnabled,
            content = attachmentButtonContent,
        )
        // Besides the shared gate, the field is locked while recording. Its value stays in
        // textState, which the decoration also receives, so typed text survives a recording.
        BasicTextField(
            value = textState.value,
            onValueChange = { textState.value = it },
            modifier =
                Modifier
                    .weight(1f)
                    .padding(vertical = 7.dp),
            enabled = inputEnabled && !isRecordingVoiceState.value,
            textStyle =
                MaterialTheme.typography.bodyLarge.copy(
                    color = MaterialTheme.colorScheme.onSurface,
                ),
            maxLines = 4,
            cursorBrush = SolidColor(MaterialTheme.colorScheme.primary),
            decorationBox = { innerTextField ->
                VoiceInputBox(recordingWaveform, isRecordingVoiceState, textState, innerTextField)
            },
        )
        val micButtonModifier =
            Modifier
                .size(38.dp)
                .clip(CircleShape)
                .let { if (isRecordingVoiceState.value) it.then(Modifier) else it }
        // Compose restarts the pointerInput block whenever one of these three keys changes.
        // Without them, the gesture code would keep the permission, loading and identity values it
        // first captured. A change to the recording flag alone does not restart it.
        Box(
            modifier =
                micButtonModifier.pointerInput(
                    micPermissionGrantedState.value,
                    state.loading,
                    state.identityChanged,
                ) {
                    chatScreenPointerInput(
                        this,
                        micPermissionLauncher,
                        state,
                        recordingWaveform,
                        micPermissionGrantedState,
                        activeVoiceBufferState,
                        activeRecorderState,
                        isRecordingVoiceState,
                        localErrorState,
                        vm,
                    )
                },
            contentAlignment = Alignment.Center,
        ) {
            // The fill alpha is 0.32 while recording and 0.14 when idle. Together with the icon
            // tint, this is the only visual sign on the button that recording is active.
            Surface(
                modifier = Modifier.fillMaxSize(),
                shape = CircleShape,
                color =
                    if (isRecordingVoiceState.value) {
                        MaterialTheme.colorScheme.primary.copy(alpha = 0.32f)
                    } else {
                        MaterialTheme.colorScheme.primary.copy(alpha = 0.14f)
                    },
                content = micButtonSurfaceContent,
            )
            // The Box centres the icon on top of the surface. It is 22 dp inside the 38 dp circle.
            Icon(
                imageVector = Icons.Filled.Mic,
                contentDescription =
                    UiLanguagePrefs.translate("Удерживайте для записи голосового сообщения"),
                modifier = Modifier.size(22.dp),
                tint =
                    if (isRecordingVoiceState.value) {
                        MaterialTheme.colorScheme.primary
                    } else {
                        MaterialTheme.colorScheme.secondary
                    },
            )
        }
    }
}
