/*
 * Persists the chosen policy by enum name in private preferences, reading it back via
 * SmartLockPolicy.fromStored.
 */
package app.solsano.messenger.security

import android.content.Context

internal class SmartLockSettings(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences(
        "solsano_smart_lock_preferences_v1",
        Context.MODE_PRIVATE,
    )
    fun current(): SmartLockPolicy =
        SmartLockPolicy.fromStored(prefs.getString(KEY_MODE, null))

    fun save(mode: SmartLockPolicy) {
        // Synchronous commit; a false result throws rather than losing the choice silently.
        check(prefs.edit().putString(KEY_MODE, mode.name).commit()) {
            "Cannot save Smart Lock policy"
        }
    }

    private companion object {
        const val KEY_MODE = "mode"
    }
}
