/*
 * Composable that shows a fixed error message with 12 dp padding, coloured onErrorContainer so the
 * text contrasts with an error-container background.
 */
package app.solsano.messenger.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class LoginJoinErrorText(private val message: String) { @Composable operator fun invoke() { SolsanoText(message, modifier = Modifier.padding(12.dp), color = MaterialTheme.colorScheme.onErrorContainer) } }
