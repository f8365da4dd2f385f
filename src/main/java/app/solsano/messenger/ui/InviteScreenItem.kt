/*
 * Renders, inside a lazy list item, an admin card for the server's visibility mode and offline
 * limit, shown only when state.adminDashboard and its server are both non-null. The hours text
 * lives in caller-owned MutableState, so edits survive recomposition. Every action parses that
 * text and forwards a mode and an hour count to vm.saveAdminPolicy, falling back to 24 when the
 * text is empty or too large for Int.
 */
package app.solsano.messenger.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
internal fun LazyItemScope.InviteScreenItem(
    state: UiState,
    vm: AppViewModel,
    hoursText: MutableState<String>,
) {
    state.adminDashboard?.server?.let { server ->
        Card {
            Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                SolsanoText("Режим сервера", fontWeight = FontWeight.Bold)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Chip clicks save at once, with the parsed hours clamped as Save does and
                    // regardless of role; which chip is selected follows server.visibility_mode,
                    // not local state.
                    FilterChip(
                        selected = server.visibility_mode == "open",
                        onClick = {
                            hoursText.value.toIntOrNull().let {
                                vm.saveAdminPolicy("open", (it ?: 24).coerceIn(0, 720))
                            }
                        },
                        label = { SolsanoText("open") }
                    )
                    FilterChip(
                        selected = server.visibility_mode == "closed",
                        onClick = {
                            hoursText.value.toIntOrNull().let {
                                vm.saveAdminPolicy("closed", (it ?: 24).coerceIn(0, 720))
                            }
                        },
                        label = { SolsanoText("closed") }
                    )
                }
                // Because non-digits are stripped, the text never holds a negative number, so
                // parsing yields either null or a value of at least 0.
                SolsanoText("Офлайн-лимит (часов)")
                // Only digits are kept from the typed text.
                OutlinedTextField(
                    value = hoursText.value,
                    onValueChange = { hoursText.value = it.filter { ch -> ch.isDigit() } },
                    singleLine = true
                )
                // Only the owner role enables Save; for example, text "1000" saves 720 and empty
                // text saves 24.
                // Saves the current mode with the offline limit clamped to 0..720 hours.
                Button(
                    onClick = {
                        hoursText.value.toIntOrNull().let {
                            // The mode is re-sent unchanged from the server, so this button only
                            // changes the hours.
                            vm.saveAdminPolicy(server.visibility_mode, (it ?: 24).coerceIn(0, 720))
                        }
                    },
                    enabled = state.role == "owner",
                    content = { SolsanoText("Сохранить") }
                )
                // The note states the same 24-hour default that all three save actions fall back
                // to.
                SolsanoText(
                    text = "По умолчанию 24 часа. 0 = без лимита. После истечения лимита Solsano требует связь с сервером до показа PIN.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
    }
}
