/*
 * Chooses the backdrop of the message field from Compose state owned by the caller, so it
 * recomposes whenever recording starts or stops, a sample arrives or the text changes.
 */
package app.solsano.messenger.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

/** Оформление поля ввода: волна записи или подсказка при пустом тексте, поверх — само поле `inner`. */
@Composable
internal fun VoiceInputBox(
    recordingWaveform: SnapshotStateList<Int>,
    isRecordingVoice: MutableState<Boolean>,
    text: MutableState<String>,
    inner: @Composable () -> Unit,
) {
    Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.CenterStart) {
        if (isRecordingVoice.value) {
            // toList() copies the current samples into a plain list on every recomposition, and
            // progress stays fixed at 1f while recording.
            VoiceWaveform(
                samples = recordingWaveform.toList(),
                progress = 1f,
                modifier = Modifier.fillMaxWidth(),
            )
        } else {
            // The placeholder shows only when not recording and the text is empty, so any
            // character, even a space, hides it.
            if (text.value.isEmpty()) {
                SolsanoText(
                    "Сообщение",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyLarge,
                )
            }
        }
        // It is drawn last so it sits on top of the waveform or placeholder in the Box.
        inner()
    }
}
