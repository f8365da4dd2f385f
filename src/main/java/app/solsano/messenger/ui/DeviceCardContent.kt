/*
 * Card body for one existing device: a title, the device id, an optional last-activity line and a
 * revoke button. The button's handler is a RevokeDeviceAction that forwards this item's device_id
 * to the view model, so the card itself holds no state.
 */
package app.solsano.messenger.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.solsano.messenger.data.DeviceListItem

/**
 * Содержимое карточки device с идентификатором и действием отзыва устройства.
 */
@Composable
internal fun ColumnScope.DeviceCardContent(
    d: DeviceListItem,
    vm: AppViewModel,
) {
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        SolsanoText(
            "Существующее устройство",
            fontWeight = FontWeight.SemiBold,
        )
        Spacer(
            modifier = Modifier.height(4.dp),
        )
        // The raw id is shown in small label type so that devices can be told apart.
        SolsanoText(
            d.device_id,
            style = MaterialTheme.typography.labelSmall,
        )
        // The spacer and the last-activity line appear only when last_seen_at is non-null, and the
        // value is printed as it is, with no formatting.
        d.last_seen_at?.let { last ->
            Spacer(
                modifier = Modifier.height(4.dp),
            )
            SolsanoText(
                "Последняя активность: $last",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall,
            )
        }
        // The wider 10 dp gap sets the button apart from the text block above it.
        Spacer(
            modifier = Modifier.height(10.dp),
        )
        OutlinedButton(
            onClick = remember(vm, d) {
                RevokeDeviceAction(
                    vm = vm,
                    d = d,
                )
            },
            content = { SolsanoText("Отозвать") },
        )
    }
}
