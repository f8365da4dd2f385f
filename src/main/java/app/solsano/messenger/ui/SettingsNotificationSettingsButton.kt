/*
 * Renders the button that closes the notifications info dialog and opens the system notification
 * settings for this app's package. The target app is named by the package of the given context.
 */
package app.solsano.messenger.ui

import android.content.Context
import android.content.Intent
import android.provider.Settings
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import app.solsano.messenger.R

internal class SettingsNotificationSettingsButton(
    private val settingsContext: Context,
    private val showNotificationsInfo: MutableState<Boolean>,
) {
    @Composable
    fun Content() {
        TextButton(
            onClick = {
                showNotificationsInfo.value = false
                runCatching {
                    settingsContext.startActivity(
                        Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                            .putExtra(Settings.EXTRA_APP_PACKAGE, settingsContext.packageName),
                    )
                }
            },
        ) {
            SolsanoText(stringResource(R.string.settings_notifications_open_settings_button))
        }
    }
}
