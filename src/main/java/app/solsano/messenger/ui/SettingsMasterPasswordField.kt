/*
 * Renders the masked master input of the authorization prompt, with any error below it. It shares
 * the typed-value and error states with the cancel button, which clears both. The field filters
 * every edit before storing it, so the shared state only ever holds the filtered text.
 */
package app.solsano.messenger.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import app.solsano.messenger.R

internal class SettingsMasterPasswordField(
    private val typedMaster: MutableState<String>,
    private val masterError: MutableState<String?>,
) {
    @Composable
    fun Content() {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // For example, typing "12a3" stores "123", and pasting 20 digits keeps only the first
            // 16. Because the state is replaced, the field shows the filtered text rather than the
            // raw input.
            OutlinedTextField(
                value = typedMaster.value,
                // Only digits are accepted, at most 16 of them
                onValueChange = { v -> typedMaster.value = v.filter(Char::isDigit).take(16) },
                label = { SolsanoText(stringResource(R.string.settings_administration_authorize_password_hint)) },
                singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
            )
            // The value is read once into a local so the null check and the display use the same
            // value.
            val err = masterError.value
            if (err != null) SolsanoText(err, color = MaterialTheme.colorScheme.error)
        }
    }
}
