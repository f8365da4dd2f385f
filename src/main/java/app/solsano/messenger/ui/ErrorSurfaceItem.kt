/*
 * Wraps an error message as a full-width list item on a medium-shaped surface and hands the text
 * itself to ErrorTextContent.
 */
package app.solsano.messenger.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * Элемент списка с сообщением об ошибке.
 */
@Composable
internal fun LazyItemScope.ErrorSurfaceItem(
    message: String,
) {
    // The errorContainer fill pairs with ErrorTextContent's onErrorContainer text color, so the
    // message stays readable.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.medium,
        color = MaterialTheme.colorScheme.errorContainer,
        content = { ErrorTextContent(message) },
    )
}
