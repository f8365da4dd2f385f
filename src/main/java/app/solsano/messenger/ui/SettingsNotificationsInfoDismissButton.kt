/*
 * Renders the back button of the notifications info dialog. It only hides the dialog by clearing
 * the shared flag and opens no system screen.
 */
package app.solsano.messenger.ui

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import app.solsano.messenger.R

internal class SettingsNotificationsInfoDismissButton(private val showNotificationsInfo: MutableState<Boolean>) {
    @Composable
    fun Content() {
        TextButton(onClick = { showNotificationsInfo.value = false }) { SolsanoText(stringResource(R.string.back)) }
    }
}
