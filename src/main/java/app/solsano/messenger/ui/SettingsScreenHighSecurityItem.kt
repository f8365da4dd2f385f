/*
 * Renders one settings row with a switch that turns high security on or off for all chats. The row
 * has an icon, a title and caption, a help button and a Switch. All mutable values come from the
 * caller as MutableState, so the caller owns the state and sees every change. The help button only
 * sets showHighSecurityHelp to true and leaves showing any help to whoever reads that flag. A
 * toggle updates the in-memory flag, then saves it under "high_security" in securityPrefs, then
 * calls the view model's refresh, in that order.
 */
package app.solsano.messenger.ui

import android.content.SharedPreferences

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Security
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

internal class SettingsScreenHighSecurityItem(
    private val securityPrefs: SharedPreferences,
    private val vm: AppViewModel,
    private val showHighSecurityHelp: MutableState<Boolean>,
    private val highSecurityEnabled: MutableState<Boolean>,
) {
    @Composable
    fun Item(itemScope: LazyItemScope) {
        with(itemScope) {
            Surface(
                shape = RoundedCornerShape(14.dp),
                color = MaterialTheme.colorScheme.surfaceVariant,
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(14.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(Icons.Filled.Security, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
                    Spacer(Modifier.width(12.dp))
                    // weight(1f) lets the text column take all the width the icon and switch leave
                    // free, so the switch stays at the right edge however long the texts are.
                    Column(Modifier.weight(1f)) {
                        SolsanoText("High Security для всех чатов", fontWeight = FontWeight.SemiBold)
                        SolsanoText("Открывать сообщения на 10 секунд", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                        TextButton(onClick = { showHighSecurityHelp.value = true }) { Text("Что это?") }
                    }
                    // The switch is controlled: it shows only what highSecurityEnabled holds, so
                    // it moves only because the lambda writes that state.
                    // SharedPreferences.apply() updates the in-memory values before it returns and
                    // writes to disk later. Anything that reads "high_security" during
                    // refreshHighSecurityPresentation therefore already sees the new value.
                    Switch(
                        checked = highSecurityEnabled.value,
                        onCheckedChange = { checked ->
                            highSecurityEnabled.value = checked
                            securityPrefs.edit().putBoolean("high_security", checked).apply()
                            vm.refreshHighSecurityPresentation()
                        },
                    )
                }
            }
        }
    }
}
