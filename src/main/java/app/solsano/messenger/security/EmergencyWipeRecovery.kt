/*
 * Carries out a pending emergency wipe in two stages gated by WipeGuard. enforceBeforeStartup
 * blocks writes, wipes the vault and clears the public device preferences. finishPending repeats
 * that stage, runs the caller's database wipe, removes the audio, attachment and preference
 * caches, and only then confirms the cleanup and reopens writes. Any failed deletion throws
 * through check, which leaves the cleanup pending and the barrier blocked.
 */
package app.solsano.messenger.security

import android.content.Context
import java.io.File

object EmergencyWipeRecovery {
    /**
     * If a local cleanup is pending, blocks local writes, wipes the vault and
     * clears the public device marker.
     */
    fun enforceBeforeStartup(context: Context) {
        val appContext = context.applicationContext
        if (!WipeGuard(appContext).needsLocalCleanup()) return
        // Blocking comes before any erasure, so no write through the barrier can land during the
        // wipe.
        EmergencyWipeBarrier.block()

        WipeGuard(appContext).requireConfirmedEmergencyCleanup()
        LocalVault(appContext).wipeAll()

        val publicDevice = appContext.getSharedPreferences("solsano_public_device_id_v3", Context.MODE_PRIVATE)
        check(publicDevice.edit().clear().commit()) { "Public device marker cleanup failed" }
    }

    /** Completes a pending cleanup, including the database wipe, then reopens local writes. */
    fun finishPending(context: Context, wipeDatabase: () -> Unit) {
        val appContext = context.applicationContext
        val guard = WipeGuard(appContext)
        if (!guard.needsLocalCleanup()) return
        EmergencyWipeBarrier.block()

        guard.requireConfirmedEmergencyCleanup()

        // Runs the startup stage again, so the vault and the marker are gone even if startup
        // enforcement never ran.
        enforceBeforeStartup(appContext)
        wipeDatabase()
        TransientAudioCleaner.purge(appContext)
        val attachments = File(appContext.cacheDir, "attachments")
        check(!attachments.exists() || attachments.deleteRecursively()) { "Attachment cache deletion failed" }
        check(appContext.getSharedPreferences("sconnect_ui", Context.MODE_PRIVATE).edit().clear().commit()) { "UI cache deletion failed" }
        check(appContext.getSharedPreferences("sconnect_security_notices", Context.MODE_PRIVATE).edit().clear().commit()) { "Security notice cache deletion failed" }
        check(appContext.getSharedPreferences("solsano_device_replace", Context.MODE_PRIVATE).edit().clear().commit()) { "Stale device replacement state removal failed" }

        check(EmergencyWipePolicy.mayCompleteCleanup(true, true, true))
        // Confirmation comes only after every deletion has succeeded; reopenAfterCleanup throws if
        // the cleanup is still pending.
        guard.confirmLocalCleanup()
        EmergencyWipeBarrier.reopenAfterCleanup(appContext)
    }
}
