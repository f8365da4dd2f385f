/*
 * Draws a row of three filter chips inside a lazy list item. Tapping a chip writes its label into
 * the shared selectedFilter state, and the chip whose label equals that state is shown selected.
 */
package app.solsano.messenger.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilterChip
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp

@Composable
internal fun LazyItemScope.HomeFilterRowItem(
    selectedFilter: MutableState<String>,
    unreadTotal: Int,
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The labels also serve as the filter values, so checks elsewhere, such as the empty-state
        // comparison against "Все", depend on these exact strings.
        listOf("Все", "Непрочитанные", "Закреплённые").forEach { filter ->
            FilterChip(
                selected = selectedFilter.value == filter,
                onClick = remember(filter) { { selectedFilter.value = filter } },
                label = { FilterChipLabel(filter, unreadTotal) },
                shape = RoundedCornerShape(50),
            )
        }
    }
}
