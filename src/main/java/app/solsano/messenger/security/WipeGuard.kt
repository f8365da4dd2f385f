/*
 * Keeps durable markers for emergency wipe cleanup and a history cutoff time in private
 * preferences. markEmergencyWipe sets the cutoff, a rotation flag, an optional device id and a
 * pending cleanup tagged emergency_v2; confirmLocalCleanup later clears the pending flag and
 * reason but leaves the cutoff. cleanupState derives NONE, CONFIRMED_EMERGENCY or LEGACY_AMBIGUOUS
 * from the flag and reason, and the marking and confirming methods check it first. Post-wipe
 * rotation and the compromised device id are cleared separately by their own methods.
 */
package app.solsano.messenger.security

import android.content.Context

internal class WipeGuard(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences(
        "sconnect_wipe_guard",
        Context.MODE_PRIVATE,
    )

    enum class CleanupState { NONE, CONFIRMED_EMERGENCY, LEGACY_AMBIGUOUS }

    /**
     * A pending flag without the emergency_v2 reason, e.g. a null reason, counts as
     * LEGACY_AMBIGUOUS.
     */
    internal fun cleanupState(): CleanupState = when {
        !prefs.getBoolean(KEY_CLEANUP_PENDING, false) -> CleanupState.NONE
        prefs.getString(KEY_CLEANUP_REASON, null) == REASON_EMERGENCY_V2 ->
            CleanupState.CONFIRMED_EMERGENCY
        else -> CleanupState.LEGACY_AMBIGUOUS
    }

    /** Records the history cutoff and marks a confirmed emergency cleanup as pending. */
    @Synchronized
    fun markEmergencyWipe(oldDeviceId: String? = null) {
        // Refuses to write over an ambiguous marker; a repeated emergency wipe is allowed and
        // refreshes the cutoff time.
        check(cleanupState() != CleanupState.LEGACY_AMBIGUOUS) {
            "Ambiguous alpha8 cleanup marker: manual review required; keys retained"
        }
        val edit = prefs.edit()
            .putLong(KEY_CUTOFF_MS, System.currentTimeMillis())
            .putBoolean(KEY_WIPE_PENDING, true)
            .putString(KEY_CLEANUP_REASON, REASON_EMERGENCY_V2)
            .putBoolean(KEY_CLEANUP_PENDING, true)
        // Null or blank ids leave any previously stored id untouched.
        if (!oldDeviceId.isNullOrBlank()) edit.putString(KEY_PENDING_COMPROMISED_DEVICE, oldDeviceId)
        check(edit.commit()) { "Cannot durably mark emergency wipe" }
    }

    /** Enrollment is blocked while any cleanup marker is present. */
    @Synchronized
    fun markNewDeviceBoundary() {
        check(cleanupState() == CleanupState.NONE) {
            "Emergency/ambiguous cleanup marker present: enrollment is blocked"
        }
        check(prefs.edit().putLong(KEY_CUTOFF_MS, System.currentTimeMillis()).commit()) {
            "Cannot durably mark new-device history boundary"
        }
    }

    fun needsLocalCleanup(): Boolean = cleanupState() != CleanupState.NONE

    /** An old ambiguous marker needs a manual review. */
    fun hasAmbiguousLegacyCleanup(): Boolean = cleanupState() == CleanupState.LEGACY_AMBIGUOUS

    /** Throws unless the pending cleanup is a confirmed emergency cleanup. */
    internal fun requireConfirmedEmergencyCleanup() {
        check(cleanupState() == CleanupState.CONFIRMED_EMERGENCY) {
            "Ambiguous alpha8 cleanup marker: automatic key deletion refused"
        }
    }

    @Synchronized
    fun confirmLocalCleanup() {
        // Refuses when the state is NONE or ambiguous, so only a confirmed emergency marker is
        // ever cleared.
        requireConfirmedEmergencyCleanup()
        check(prefs.edit().putBoolean(KEY_CLEANUP_PENDING, false)
            .remove(KEY_CLEANUP_REASON).commit()) {
            "Cannot confirm completion of emergency cleanup"
        }
    }

    /**
     * Returns 0 when no wipe or boundary was ever recorded.
     */
    fun cutoffMs(): Long = prefs.getLong(KEY_CUTOFF_MS, 0L)

    fun pendingCompromisedDeviceId(): String? =
        prefs.getString(KEY_PENDING_COMPROMISED_DEVICE, null)

    fun clearPendingCompromise() {
        // apply writes asynchronously, unlike the commit-checked marker writes.
        prefs.edit().remove(KEY_PENDING_COMPROMISED_DEVICE).apply()
    }

    /**
     * Set only by markEmergencyWipe; markNewDeviceBoundary never sets it.
     */
    fun needsPostWipeRotation(): Boolean = prefs.getBoolean(KEY_WIPE_PENDING, false)

    fun clearPostWipeRotation() {
        prefs.edit().putBoolean(KEY_WIPE_PENDING, false).apply()
    }

    private companion object {
        const val KEY_CUTOFF_MS = "hide_history_before_ms"
        const val KEY_WIPE_PENDING = "post_wipe_rotation"
        const val KEY_PENDING_COMPROMISED_DEVICE = "pending_compromised_device_id"
        const val KEY_CLEANUP_PENDING = "local_cleanup_pending"
        const val KEY_CLEANUP_REASON = "local_cleanup_reason"
        const val REASON_EMERGENCY_V2 = "emergency_v2"
    }
}
