/*
 * Renders the confirm button of the high-security help dialog. Pressing it clears the shared flag
 * that shows the help, which closes the dialog with no other effect.
 */
package app.solsano.messenger.ui

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import app.solsano.messenger.R

internal class SettingsHighSecurityHelpButton(private val showHighSecurityHelp: MutableState<Boolean>) {
    @Composable
    fun Content() {
        TextButton(onClick = { showHighSecurityHelp.value = false }) { SolsanoText(stringResource(R.string.settings_security_mode_info_ok)) }
    }
}
