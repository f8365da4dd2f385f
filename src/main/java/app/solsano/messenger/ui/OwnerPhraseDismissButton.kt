/*
 * Dismiss button: a click clears the phrase and PIN and calls onDismiss, but is ignored while
 * state.loading is true.
 */
package app.solsano.messenger.ui

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import app.solsano.messenger.data.OwnerPhraseStatusResponse

@Composable
internal fun OwnerPhraseDismissButton(state: UiState, onDismiss: () -> Unit, phrase: MutableState<String?>, pin: MutableState<String>, completed: MutableState<Boolean>, status: MutableState<OwnerPhraseStatusResponse?>) {
        // Keyed on state, so the closure always sees the current loading flag.
        val close = remember(state, onDismiss) { {
            if (!state.loading) { phrase.value = null; pin.value = ""; onDismiss() }
        } }
        TextButton(onClick = close) {
            // Label reads "Закрыть" once completed or status reports enrolled, otherwise "Отмена".
            SolsanoText(
                if (completed.value || status.value?.enrolled == true) "Закрыть" else "Отмена",
            )
        }
}
