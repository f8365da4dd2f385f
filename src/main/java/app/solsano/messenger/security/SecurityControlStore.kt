/*
 * The preference file "solsano_security_control_v2" of security controls, which explicit logout
 * erases with the other key domains.
 */
package app.solsano.messenger.security

import android.content.Context

class SecurityControlStore(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences("solsano_security_control_v2", Context.MODE_PRIVATE)

    fun wipeForLogout() {
        check(prefs.edit().clear().commit()) { "Cannot erase security controls" }
    }
}
