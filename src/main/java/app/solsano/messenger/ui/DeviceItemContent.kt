/*
 * Draws one lazy-list entry: the device at the given index sits in a full-width surfaceVariant
 * card whose body DeviceCardContent fills, passing along the view model.
 */
package app.solsano.messenger.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import app.solsano.messenger.data.DeviceListItem

internal class DeviceItemContent(
    private val devices: List<DeviceListItem>,
    private val vm: AppViewModel
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Index must lie within devices, otherwise the list lookup throws.
        val device = devices[index]

        Card(
            modifier = Modifier.fillMaxWidth(),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant)
        ) {
            DeviceCardContent(device, vm)
        }
    }
}
