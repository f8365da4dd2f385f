/*
 * Pins peer identity keys trust-on-first-use: the first fingerprint seen for a peer is stored in
 * LocalVault, and later ones are compared against it. There are two separate key spaces, one under
 * a hashed stable id and one under the raw device id. Each has an evaluate call that pins or
 * compares and a replacement call that overwrites the pin. A first sight passes true, true, false
 * to TrustDecision, and later sights pass match, false, mismatch.
 */
package app.solsano.messenger.security

import android.content.Context
import java.security.MessageDigest

/** TOFU store. A fingerprint change must be explicitly replaced, never accepted implicitly. */
class IdentityTrustStore(context: Context) {
    private val vault=LocalVault(context)
    private fun stableKey(peerStableId:String):String {
        // Because the id is trimmed and lowercased, " ABC" and "abc" share one pin.
        val digest=MessageDigest.getInstance("SHA-256").digest(peerStableId.trim().lowercase().toByteArray())
        return "trusted_peer_identity_v2_${digest.joinToString("") { "%02x".format(it) }}"
    }
    /** Pins the identity fingerprint under the peer's stable id. */
    fun evaluateStable(peerStableId:String, identityPublicB64:String):TrustDecision {
        val fingerprint=fingerprint(identityPublicB64)
        val key=stableKey(peerStableId)
        // If the vault read throws, the exception propagates and nothing is pinned.
        val trusted=vault.get(key)?.toString(Charsets.UTF_8)
        if(trusted==null){vault.put(key,fingerprint.toByteArray()); return TrustDecision(true,true,false,fingerprint)}
        // A mismatch leaves the stored pin untouched. Only trustStableReplacement changes it.
        val ok=trusted==fingerprint
        return TrustDecision(ok,false,!ok,fingerprint)
    }
    fun trustStableReplacement(peerStableId:String, identityPublicB64:String) {
        vault.put(stableKey(peerStableId),fingerprint(identityPublicB64).toByteArray())
    }
    /** Pins the identity fingerprint under the peer's device id, with the same compare-or-pin semantics. */
    fun evaluate(peerDeviceId:String, identityPublicB64:String):TrustDecision {
        val fingerprint=fingerprint(identityPublicB64)
        val key="trusted_identity_$peerDeviceId"
        val trusted=vault.get(key)?.toString(Charsets.UTF_8)
        if (trusted == null) { vault.put(key, fingerprint.toByteArray()); return TrustDecision(true, true, false, fingerprint) }
        val ok=trusted==fingerprint
        return TrustDecision(ok, false, !ok, fingerprint)
    }
    fun trustReplacement(peerDeviceId:String, identityPublicB64:String) {
        vault.put("trusted_identity_$peerDeviceId",fingerprint(identityPublicB64).toByteArray())
    }
    /**
     * Only device-id pins are removed. Stable-id pins remain.
     */
    fun forget(peerDeviceId:String) { vault.delete("trusted_identity_$peerDeviceId") }
    /**
     * This hashes the Base64 text as given, not the decoded key, so the same key must always
     * arrive in identical text form.
     */
    private fun fingerprint(publicB64:String)=MessageDigest.getInstance("SHA-256")
        .digest(publicB64.toByteArray()).joinToString("") { "%02x".format(it) }
}
