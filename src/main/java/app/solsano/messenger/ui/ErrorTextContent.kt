/*
 * Draws an error message with 14 dp padding in the theme's onErrorContainer color, which is meant
 * to sit on an errorContainer surface such as the one ErrorSurfaceItem provides.
 */
package app.solsano.messenger.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Текст ошибки на экране нового устройства.
 */
@Composable
internal fun ErrorTextContent(
    message: String,
) {
    SolsanoText(
        message,
        modifier = Modifier.padding(14.dp),
        color = MaterialTheme.colorScheme.onErrorContainer,
    )
}
