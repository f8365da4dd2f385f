/*
 * Renders an administration row whose click sets the shared showMasterAuthorize flag to true, so
 * whatever observes that state can show the Master PIN unlock; the row never resets the flag
 * itself.
 */
package app.solsano.messenger.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Security
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Suppress("FunctionName")
class MasterAuthorizeItem(
    private val showMasterAuthorize: MutableState<Boolean>
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        val icon = Icons.Filled.Security
        val title = "Администрирование"
        val description = "Разблокировать отдельным Master PIN"
        // With no remember keys, the lambda is built on first composition and then reused, so
        // recomposition keeps the same click handler.
        val openMasterAuthorize = remember { { showMasterAuthorize.value = true } }
        SettingsCard(
            icon = icon,
            title = title,
            subtitle = description,
            onClick = openMasterAuthorize
        )
    }
}
