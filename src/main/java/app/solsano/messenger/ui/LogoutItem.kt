/*
 * Renders the full-width logout button in a settings list. Pressing it does not log out by itself.
 * It sets showLogoutConfirm to true, so a confirmation driven by that shared state can decide
 * whether logout happens.
 */
package app.solsano.messenger.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Suppress("FunctionName")
class LogoutItem(private val showLogoutConfirm: MutableState<Boolean>) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // Remembered once, so the button receives the same onClick lambda on every recomposition.
        val openLogoutConfirm = remember { { showLogoutConfirm.value = true } }
        // An OutlinedButton is used here instead of SettingsCard, so this entry has no icon or
        // description, only a label.
        OutlinedButton(
            onClick = openLogoutConfirm,
            modifier = Modifier
                .fillMaxWidth()
                .height(54.dp)
        ) {
            Text(
                text = "Выйти",
                fontWeight = FontWeight.ExtraBold
            )
        }
    }
}
