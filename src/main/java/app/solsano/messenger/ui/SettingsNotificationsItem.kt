/*
 * Renders a settings card whose only action is to set a shared flag to true, so whoever observes
 * showNotificationsInfo can open the notifications info view.
 */
package app.solsano.messenger.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.NotificationsNone
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class SettingsNotificationsItem(private val showNotificationsInfo: MutableState<Boolean>) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        // Clicking never resets the flag; closing whatever it opens is left to the holder of that
        // state.
        SettingsCard(
            icon = Icons.Filled.NotificationsNone,
            title = "Уведомления",
            subtitle = "Без текста сообщений на экране блокировки",
            onClick = { showNotificationsInfo.value = true }
        )
    }
}
