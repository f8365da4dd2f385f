/*
 * Renders the cancel action of the master authorization prompt. Cancelling hides the prompt and
 * resets the shared typed value and error, so reopening it starts blank.
 */
package app.solsano.messenger.ui

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import app.solsano.messenger.R

internal class SettingsMasterAuthorizeButton(
    private val showMasterAuthorize: MutableState<Boolean>,
    private val typedMaster: MutableState<String>,
    private val masterError: MutableState<String?>,
) {
    @Composable
    fun Content() {
        // All three states are reset together, so neither the text nor an old error outlives the
        // prompt.
        TextButton(onClick = { showMasterAuthorize.value = false; typedMaster.value = ""; masterError.value = null }) {
            SolsanoText(stringResource(R.string.settings_administration_authorize_cancel))
        }
    }
}
