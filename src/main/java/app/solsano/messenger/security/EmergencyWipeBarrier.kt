/*
 * Keeps a process-wide flag that stops local writes while an emergency wipe is pending or running;
 * reopenAfterCleanup clears it only once WipeGuard reports no cleanup left.
 */
package app.solsano.messenger.security

import android.content.Context

object EmergencyWipeBarrier {
    @Volatile private var blocked = false
    private val monitor = Any()

    fun isBlocked(): Boolean = blocked

    fun block() { synchronized(monitor) { blocked = true } }

    /**
     * The monitor is held across both the check and the operation, so block cannot take effect
     * partway through a running write.
     */
    fun <T> withLiveLocalWrite(context: Context, operation: () -> T): T = synchronized(monitor) {
        check(EmergencyWipePolicy.canAccessSecrets(WipeGuard(context).needsLocalCleanup(), blocked)) {
            "Emergency wipe in progress: local writes prohibited"
        }
        operation()
    }

    fun reopenAfterCleanup(context: Context) {
        synchronized(monitor) {
            check(!WipeGuard(context).needsLocalCleanup()) { "Wipe still pending" }
            blocked = false
        }
    }
}
