/*
 * Builds the pointer handler for the voice button, which passes each press and all shared
 * recording state to chatScreenRecordVoiceWhilePressed.
 */
package app.solsano.messenger.ui

import android.media.MediaRecorder
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.input.pointer.PointerInputEventHandler

internal fun pressHandler(micPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>, state: UiState, recordingWaveform: SnapshotStateList<Int>, micPermissionGranted: MutableState<Boolean>, activeVoiceBuffer: MutableState<MemoryVoiceBuffer?>, activeRecorder: MutableState<MediaRecorder?>, isRecordingVoice: MutableState<Boolean>, localError: MutableState<String?>, vm: AppViewModel): PointerInputEventHandler = PointerInputEventHandler {
    // tryAwaitRelease suspends until the finger lifts or the gesture is cancelled, so the
    // recording routine can wait for the press to end.
    detectTapGestures(onPress = {
        chatScreenRecordVoiceWhilePressed(micPermissionLauncher, state, recordingWaveform, micPermissionGranted, activeVoiceBuffer, activeRecorder, isRecordingVoice, localError, vm) { tryAwaitRelease() }
    })
}
