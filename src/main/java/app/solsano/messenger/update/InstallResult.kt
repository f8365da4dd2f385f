/*
 * Closed set of install outcomes; only Error carries a message.
 */
package app.solsano.messenger.update

sealed class InstallResult {
    data object InstallerOpened : InstallResult()
    data object PermissionRequired : InstallResult()
    data class Error(val message: String) : InstallResult()
}
