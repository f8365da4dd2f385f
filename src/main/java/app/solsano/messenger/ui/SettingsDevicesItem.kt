/*
 * Renders the devices settings card and passes its click straight to the view model's openDevices.
 */
package app.solsano.messenger.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Devices
import androidx.compose.runtime.Composable

internal class SettingsDevicesItem(private val vm: AppViewModel) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        // The method reference itself is the click handler, so this card changes no state of its
        // own.
        SettingsCard(
            icon = Icons.Filled.Devices,
            title = "Устройства",
            subtitle = "Привязка и отзыв устройств",
            onClick = vm::openDevices
        )
    }
}
