/*
 * Lazy-list item body for the new-device screen, showing a heading, the account address and two
 * notices. The first notice says old encrypted messages on this device can't be recovered. The
 * second says contacts will see a key change and that the previous session is disconnected once
 * this device is activated.
 */
package app.solsano.messenger.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

internal class NewDeviceContent(private val state: UiState) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // Each line pairs a spacer with its text, giving gaps of 20, 8, 14 and 10 dp, so move them
        // as pairs.
        Spacer(Modifier.height(20.dp)); SolsanoText("Новое устройство", style = MaterialTheme.typography.headlineLarge, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(8.dp)); SolsanoText(state.address, color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(14.dp)); SolsanoText("Эта установка Solsano создала новые криптографические ключи. Старые зашифрованные сообщения на этом устройстве восстановить невозможно.", style = MaterialTheme.typography.bodyLarge)
        Spacer(Modifier.height(10.dp)); SolsanoText("Ваши собеседники увидят изменение ключей/Safety Number. После активации этого устройства предыдущая сессия будет автоматически отключена.", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
    }
}
