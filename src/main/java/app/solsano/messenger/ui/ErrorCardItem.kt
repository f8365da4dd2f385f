/*
 * Renders one lazy-list item as a Material 3 card coloured with the theme's errorContainer,
 * showing ErrorMessageContent for the message fixed at construction.
 */
package app.solsano.messenger.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

internal class ErrorCardItem(
    private val message: String
) : @Composable (LazyItemScope) -> Unit {

    @Composable
    override fun invoke(scope: LazyItemScope) {
        scope.apply {
            // The colour is read from MaterialTheme during composition, so it follows the current
            // theme.
            Card(
                colors = CardDefaults.cardColors(
                    containerColor = MaterialTheme.colorScheme.errorContainer
                )
            ) {
                ErrorMessageContent(message)
            }
        }
    }
}
