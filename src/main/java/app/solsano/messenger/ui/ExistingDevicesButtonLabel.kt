/*
 * Picks the toggle button's caption from the shared showDevices flag, so the text always matches
 * whether the device list is currently shown.
 */
package app.solsano.messenger.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * Текст кнопки показа существующих устройств.
 */
@Composable
internal fun RowScope.ExistingDevicesButtonLabel(
    state: UiState,
    showDevices: MutableState<Boolean>,
) {
    // While the list is hidden, the caption counts pending existing devices; three pending entries
    // read "(3)".
    SolsanoText(
        if (showDevices.value) {
            "Скрыть существующие устройства"
        } else {
            "Посмотреть существующие устройства (${state.pendingExistingDevices.size})"
        },
    )
}
