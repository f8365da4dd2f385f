/*
 * Holds the wipe's boolean rules: secrets need no pending cleanup and no in-process block, and
 * completion needs all three erase steps done.
 */
package app.solsano.messenger.security

object EmergencyWipePolicy {
    fun canAccessSecrets(pendingCleanup: Boolean, blockedInProcess: Boolean): Boolean =
        !pendingCleanup && !blockedInProcess

    fun mayCompleteCleanup(keysUnavailable: Boolean, databaseErased: Boolean, transientFilesErased: Boolean): Boolean =
        keysUnavailable && databaseErased && transientFilesErased
}
