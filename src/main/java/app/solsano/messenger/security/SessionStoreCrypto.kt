/*
 * Keeps one v3 and one v4 ratchet session per remote device id, each as a JSON record in
 * LocalVault, so sessions are sealed with the PIN-bound key like the identity records. The two
 * kinds live under separate names and are read, written and dropped separately.
 */
package app.solsano.messenger.security

import android.content.Context
import com.google.gson.Gson

class SessionStoreCrypto(context: Context) {
    private val vault = LocalVault(context.applicationContext)
    private val gson = Gson()

    fun get(deviceId: String): RatchetState? =
        vault.get("session_v3_$deviceId")?.let { gson.fromJson(it.toString(Charsets.UTF_8), RatchetState::class.java) }

    fun put(deviceId: String, state: RatchetState) = vault.put("session_v3_$deviceId", gson.toJson(state).toByteArray())

    fun delete(deviceId: String) = vault.delete("session_v3_$deviceId")

    fun getV4(deviceId: String): RatchetV4State? =
        vault.get("session_v4_$deviceId")?.let { gson.fromJson(it.toString(Charsets.UTF_8), RatchetV4State::class.java) }

    fun putV4(deviceId: String, state: RatchetV4State) = vault.put("session_v4_$deviceId", gson.toJson(state).toByteArray())

    fun deleteV4(deviceId: String) = vault.delete("session_v4_$deviceId")
}
