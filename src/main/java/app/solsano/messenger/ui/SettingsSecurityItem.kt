/*
 * Renders the security settings card and, on click, sets the shared pane state to SECURITY so the
 * settings screen can switch to that section.
 */
package app.solsano.messenger.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Shield
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import app.solsano.messenger.security.SmartLockPolicy

internal class SettingsSecurityItem(private val smartLockPolicy: MutableState<SmartLockPolicy>, private val pane: MutableState<SettingsPane>) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        // The subtitle reads title and seconds from smartLockPolicy.value during composition, so
        // replacing the policy in that state recomposes the card with the new text.
        SettingsCard(
            icon = Icons.Filled.Shield,
            title = "Безопасность",
            subtitle = "${smartLockPolicy.value.title} · ${smartLockPolicy.value.seconds} сек., High Security",
            onClick = { pane.value = SettingsPane.SECURITY }
        )
    }
}
