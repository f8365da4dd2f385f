/*
 * Downloads and installs an update, turns the install result into a user-facing status message,
 * and then clears the installing flag.
 */
package app.solsano.messenger.ui

import android.app.Activity

import androidx.compose.runtime.MutableState

import app.solsano.messenger.update.AppUpdateManager
import app.solsano.messenger.update.InstallResult
import app.solsano.messenger.update.UpdateInfo

internal suspend fun installUpdate(
    updater: AppUpdateManager,
    activity: Activity,
    info: UpdateInfo,
    updateMessage: MutableState<String>,
    updateInstalling: MutableState<Boolean>
) {
    // Each result maps to its own message, and Error passes the manager's own text straight
    // through.
    when (val result = updater.downloadAndInstall(activity, info)) {
        InstallResult.InstallerOpened -> setUpdateMessage(
            updateMessage,
            "APK провере" +
                "н." +
                " Подтвердите установку Android."
        )
        InstallResult.PermissionRequired -> setUpdateMessage(
            updateMessage,
            "Разрешите Solsano устанавливать обновления и нажмите «Установить» ещё раз."
        )
        is InstallResult.Error -> setUpdateMessage(updateMessage, result.message)
    }
    // Runs after every handled result so the button leaves its loading state; an exception from
    // downloadAndInstall skips it.
    setUpdateInstalling(updateInstalling, false)
}
