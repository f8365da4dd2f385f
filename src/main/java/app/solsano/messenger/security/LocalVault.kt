/*
 * Keeps named byte records in a preference file and encrypts each one with the PIN-bound key,
 * which must be unlocked for every operation except wipeAll. The same name-bearing label is passed
 * to encrypt and decrypt. Values are stored as "v3:" plus Base64 ciphertext. All methods
 * synchronize on the instance.
 */
package app.solsano.messenger.security

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import java.security.KeyStore

/** Android persistence wrapper for PIN-bound encrypted records. */
class LocalVault(private val context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences("sconnect_vault_v3",Context.MODE_PRIVATE)
    private val flags=Base64.NO_WRAP
    @Synchronized fun put(name:String,bytes:ByteArray){
        require(name.isNotBlank())
        // A failed commit throws, so a put that returns normally has been stored.
        PinBoundLocalKeys.withUnlockedKey { key -> check(prefs.edit().putString(name,"v3:${Base64.encodeToString(PinBoundPrimitives.encrypt(key,bytes,"SOLSANO-VAULT-V3:$name"),flags)}").commit()) { "Cannot persist PIN-bound E2EE record" } }
    }
    /**
     * A missing record returns null. Text without the "v3:" prefix throws rather than being
     * decrypted.
     */
    @Synchronized fun get(name:String):ByteArray?{require(name.isNotBlank()); return PinBoundLocalKeys.withUnlockedKey { key -> val text=prefs.getString(name,null)?:return@withUnlockedKey null; if(!text.startsWith("v3:")) throw SecurityException("Legacy vault format forbidden"); PinBoundPrimitives.decrypt(key,Base64.decode(text.removePrefix("v3:"),flags),"SOLSANO-VAULT-V3:$name") }}
    /**
     * The unlocked key is required here even though nothing is decrypted.
     */
    @Synchronized fun delete(name:String){require(name.isNotBlank()); PinBoundLocalKeys.withUnlockedKey { check(prefs.edit().remove(name).commit()) { "PIN-bound record deletion failed" } }}
    /**
     * The root key is destroyed first, then the v3 file and the legacy file are cleared, and
     * finally the legacy keystore alias is deleted if it exists.
     */
    @Synchronized fun wipeAll(){PinBoundLocalKeys.destroy(context); check(prefs.edit().clear().commit()){"PIN-bound vault erasure failed"}; check(context.applicationContext.getSharedPreferences("sconnect_vault",Context.MODE_PRIVATE).edit().clear().commit()){"Legacy vault metadata erasure failed"}; KeyStore.getInstance("AndroidKeyStore").apply{load(null); if(containsAlias("sconnect-local-vault-v1"))deleteEntry("sconnect-local-vault-v1")}}
    /**
     * The records are cleared but the root key is kept, and this needs the key unlocked.
     */
    @Synchronized fun clearRecordsKeepingRoot(){PinBoundLocalKeys.withUnlockedKey { check(prefs.edit().clear().commit()) { "Cannot erase old E2EE records" } }}
}
