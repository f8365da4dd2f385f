/*
 * Keeps the signed-in session. The access and refresh tokens are stored as UTF-8 bytes in an
 * AuthSessionVault, and the address and role are stored in DataStore preferences. Every writer
 * refuses to run while ExplicitLogoutRecovery reports a pending logout wipe. On a read, token()
 * moves a token still kept in preferences into the vault. clear() deletes both vault entries and
 * every preference.
 */
package app.solsano.messenger.data

import android.content.Context

import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey

import app.solsano.messenger.security.AuthSessionVault
import app.solsano.messenger.security.ExplicitLogoutRecovery

import kotlin.text.Charsets

import kotlinx.coroutines.flow.first

class SessionStore(private val context: Context) {
    private val tokenKey = stringPreferencesKey("token")
    private val addressKey = stringPreferencesKey("address")
    private val roleKey = stringPreferencesKey("role")
    private val authVault = AuthSessionVault(context.applicationContext)
    private val vaultTokenName = "auth_session_token_v2"
    private val refreshTokenName = "auth_refresh_token_v2"

    suspend fun save(token: String, address: String, role: String) {
        // Throws IllegalStateException while a logout wipe is pending, so a wiped session cannot
        // be written back.
        check(!ExplicitLogoutRecovery.isPending(context)) { "Logout wipe pending" }
        authVault.put(vaultTokenName, token.toByteArray(Charsets.UTF_8))
        // Deletes any refresh token left from an earlier saveV2 call, so a single-token session
        // never keeps a stale refresh token.
        authVault.delete(refreshTokenName)
        // Dropping tokenKey leaves the token only in the vault, so token() never migrates an old
        // preference value over it.
        context.dataStore.edit { prefs ->
            prefs.remove(tokenKey)
            prefs[addressKey] = address
            prefs[roleKey] = role
        }
    }

    suspend fun saveV2(
        accessToken: String,
        refreshToken: String,
        address: String,
        role: String
    ) {
        check(!ExplicitLogoutRecovery.isPending(context)) { "Logout wipe pending" }
        authVault.put(vaultTokenName, accessToken.toByteArray(Charsets.UTF_8))
        authVault.put(refreshTokenName, refreshToken.toByteArray(Charsets.UTF_8))
        context.dataStore.edit { prefs ->
            prefs.remove(tokenKey)
            prefs[addressKey] = address
            prefs[roleKey] = role
        }
    }

    /**
     * Not suspending, because it touches only the vault; the address, role and refresh token stay
     * as they are.
     */
    fun updateAccessToken(accessToken: String) {
        check(!ExplicitLogoutRecovery.isPending(context)) { "Logout wipe pending" }
        authVault.put(vaultTokenName, accessToken.toByteArray(Charsets.UTF_8))
    }

    fun refreshToken(): String? = authVault.get(refreshTokenName)?.let { String(it, Charsets.UTF_8) }

    suspend fun token(): String? {
        // While a wipe is pending, only the vault is read and the migration below is skipped, so
        // nothing is written.
        if (ExplicitLogoutRecovery.isPending(context)) {
            return authVault.get(vaultTokenName)?.let { String(it, Charsets.UTF_8) }
        }
        authVault.get(vaultTokenName)?.let { return String(it, Charsets.UTF_8) }
        // Move a token still kept in preferences into the vault and drop it from preferences
        val prefs = context.dataStore.data.first()
        // With no token in either store, the result is null.
        val legacy = prefs[tokenKey] ?: return null
        authVault.put(vaultTokenName, legacy.toByteArray(Charsets.UTF_8))
        context.dataStore.edit { it.remove(tokenKey) }
        return legacy
    }
    suspend fun address(): String? = context.dataStore.data.first()[addressKey]
    suspend fun role(): String? = context.dataStore.data.first()[roleKey]
    suspend fun clear() {
        authVault.delete(vaultTokenName)
        authVault.delete(refreshTokenName)
        // Clears every key in this DataStore, not just the three keys declared here.
        context.dataStore.edit { it.clear() }
    }
}
