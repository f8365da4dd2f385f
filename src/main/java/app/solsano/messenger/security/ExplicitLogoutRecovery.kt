/*
 * Records an intent to log out, then erases key material, the database, the session, named
 * preference files and the cache, and clears that intent only at the very end. begin() must run
 * first: it refuses while an emergency wipe still needs local cleanup, blocks EmergencyWipeBarrier
 * and durably sets the pending flag. While the flag is set, enforceBeforeStartup() repeats the key
 * erasure on every launch, so an interrupted logout never leaves keys usable. finishPending() runs
 * the full sequence and reopens the barrier last.
 */
package app.solsano.messenger.security

import android.content.Context

/**
 * Durable intended-logout marker.  It is written before any destructive step.  While it is
 * pending, startup erases the cryptographic key domains again until finishPending() removes it.
 */
object ExplicitLogoutRecovery {
    private const val PREFS="solsano_explicit_logout_v1"; private const val PENDING="pending"

    fun isPending(context: Context): Boolean =
        context.applicationContext.getSharedPreferences(PREFS,Context.MODE_PRIVATE).getBoolean(PENDING,false)

    @Synchronized fun begin(context: Context) {
        val app=context.applicationContext
        if(WipeGuard(app).needsLocalCleanup()) throw IllegalStateException("Emergency wipe must finish before ordinary logout")
        EmergencyWipeBarrier.block()
        // commit() writes synchronously and returns false on failure, and check turns that into an
        // exception, so no destructive step can start without a stored marker.
        check(app.getSharedPreferences(PREFS,Context.MODE_PRIVATE).edit().putBoolean(PENDING,true).commit()) { "Cannot persist logout wipe intent" }
    }
    /**
     * This does nothing unless the flag is set. Erasure errors propagate, so startup cannot
     * continue past an incomplete key wipe.
     */
    fun enforceBeforeStartup(context: Context) {
        if(!isPending(context)) return
        EmergencyWipeBarrier.block()
        eraseKeyDomains(context.applicationContext)
    }
    private fun eraseKeyDomains(context: Context) {
        // No database is opened here.  Every erasure runs even if an earlier one failed;
        // the first failure is reported afterwards.
        val failures=ArrayList<Exception>()
        listOf<()->Unit>(
            { AppLockManager(context).wipeForLogout() },
            { AdminPinKeyVault(context).wipeForLogout() },
            { DeviceAuthKeyStore().wipeForLogout() },
            { AuthSessionVault(context).wipeAll() },
            { SecurityControlStore(context).wipeForLogout() },
        ).forEach { action -> try { action() } catch (e: Exception) { failures += e } }
        // Only the first failure is attached as the cause, and later failures are dropped.
        if(failures.isNotEmpty()) throw SecurityException("Incomplete explicit logout crypto erasure; account remains blocked",failures.first())
    }
    suspend fun finishPending(context: Context,wipeDatabase: () -> Unit,clearSession: suspend () -> Unit) {
        val app=context.applicationContext
        if(!isPending(app)) return
        EmergencyWipeBarrier.block()
        eraseKeyDomains(app)
        wipeDatabase()
        clearSession()
        listOf("sconnect_ui","sconnect_security_notices","solsano_device_replace","solsano_access_policy",
            "solsano_security","solsano_smart_lock_preferences_v1","solsano_appearance","solsano_updater",
            "sconnect_wipe_guard","solsano_public_device_id_v3","sconnect_lock","solsano_lock_verifier_v2",
            "solsano_pinbound_root_v3","sconnect_vault_v3","sconnect_vault","solsano_admin_pin_vault_v1",
            "sconnect_auth_session_vault","solsano_security_control_v2").forEach { check(app.getSharedPreferences(it,Context.MODE_PRIVATE).edit().clear().commit()) { "Failed to clear local Solsano state: $it" } }
        // If listFiles() returns null, this step is skipped.
        app.cacheDir.listFiles()?.forEach { check(it.deleteRecursively()) { "Failed to clear local cache: ${it.name}" } }
        check(app.getSharedPreferences(PREFS,Context.MODE_PRIVATE).edit().clear().commit()) { "Cannot finalize explicit logout" }
        EmergencyWipeBarrier.reopenAfterCleanup(app)
    }
}
