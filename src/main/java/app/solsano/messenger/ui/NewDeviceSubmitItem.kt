/*
 * Lazy-list item holding a full-width, 54 dp button that calls vm.continueAsNewDevice.
 */
package app.solsano.messenger.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class NewDeviceSubmitItem(private val vm: AppViewModel, private val state: UiState) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // The button is disabled while state.loading is true, so another tap can't fire the call
        // until loading clears.
        Button(onClick = vm::continueAsNewDevice, enabled = !state.loading, modifier = Modifier.fillMaxWidth().height(54.dp)) { SolsanoText(if (state.loading) "Регистрация…" else "Продолжить как новое устройство") }
    }
}
