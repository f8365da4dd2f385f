/*
 * Full-width outlined button that flips the shared showDevices flag on each tap; the same
 * MutableState goes to the label, so the caption and the list visibility read one value.
 */
package app.solsano.messenger.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Кнопка, переключающая показ списка существующих устройств.
 */
@Composable
internal fun LazyItemScope.ExistingDevicesButton(
    showDevices: MutableState<Boolean>,
    state: UiState,
) {
    // The click negates the current value instead of setting it, so taps alternate between show
    // and hide, and the fixed 52 dp height stays the same whichever caption is shown.
    OutlinedButton(
        onClick = { showDevices.value = !showDevices.value },
        modifier = Modifier
            .fillMaxWidth()
            .height(52.dp),
        content = {
            ExistingDevicesButtonLabel(
                state = state,
                showDevices = showDevices,
            )
        },
    )
}
