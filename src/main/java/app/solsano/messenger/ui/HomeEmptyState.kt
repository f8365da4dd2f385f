/*
 * Shows the placeholder for an empty chat list: an icon, a headline and a hint. The wording of the
 * headline and hint is chosen from the current search text and filter, both read from state shared
 * with the rest of the home screen.
 */
package app.solsano.messenger.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChatBubbleOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
internal fun LazyItemScope.HomeEmptyState(
    chatSearch: MutableState<String>,
    selectedFilter: MutableState<String>,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 56.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(
            imageVector = Icons.Filled.ChatBubbleOutline,
            contentDescription = null,
            modifier = Modifier.size(36.dp),
            tint = MaterialTheme.colorScheme.primary,
        )
        Spacer(Modifier.height(14.dp))
        SolsanoText(
            text = when {
                chatSearch.value.isNotBlank() -> "Ничего не найдено"
                selectedFilter.value != "Все" -> "Здесь пока пусто"
                else -> "Пока нет чатов"
            },
            fontWeight = FontWeight.SemiBold,
        )
        Spacer(Modifier.height(6.dp))
        // The hint checks only the search text, so an active filter with an empty search still
        // shows the prompt to start a conversation with +.
        SolsanoText(
            text = if (chatSearch.value.isNotBlank()) {
                "Попробуйте другой запрос"
            } else {
                "Нажмите +, чтобы начать защищённый разговор"
            },
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
