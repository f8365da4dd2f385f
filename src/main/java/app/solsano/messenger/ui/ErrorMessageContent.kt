/*
 * Shows an error message as padded text, coloured for an error container. Because it is a
 * ColumnScope extension, it can only be called inside a Column's content.
 */
package app.solsano.messenger.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun ColumnScope.ErrorMessageContent(
    message: String,
) {
    SolsanoText(
        message,
        modifier = Modifier.padding(14.dp),
        color = MaterialTheme.colorScheme.onErrorContainer,
    )
}
