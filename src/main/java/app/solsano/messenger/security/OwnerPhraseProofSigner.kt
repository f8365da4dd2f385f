/*
 * Derives an Ed25519 key pair from an owner phrase, scoped to a server id and owner id through
 * OwnerPhraseCodec, then either returns its public key or signs an authorization or rotation
 * message. Each call derives its own seed and zeroes it in a finally block, so no seed outlives a
 * call. All outputs are URL-safe Base64 without padding.
 */
package app.solsano.messenger.security

import com.google.crypto.tink.subtle.Ed25519Sign
import java.security.GeneralSecurityException
import java.util.Base64

object OwnerPhraseProofSigner {
    data class Proof(val publicKey:String,val signature:String)
    private fun b64(bytes:ByteArray)=Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
    private fun raw(s:String)=s.toByteArray(Charsets.UTF_8)

    @Throws(GeneralSecurityException::class)
    fun recoveryPublicKey(phrase:String,words:List<String>,serverId:String,ownerId:String):String{
        val seed=OwnerPhraseCodec.deriveEd25519Seed(phrase,words,serverId,ownerId)
        /**
         * The finally block wipes the seed even if key-pair creation throws, and only the public
         * key leaves this method.
         */
        return try{b64(Ed25519Sign.KeyPair.newKeyPairFromSeed(seed).publicKey)}finally{seed.fill(0)}
    }

    @Throws(GeneralSecurityException::class)
    fun signAuthorization(phrase:String,words:List<String>,serverId:String,ownerId:String,generation:Long,challengeId:String,nonce:String,expiresAt:Long):Proof{
        val seed=OwnerPhraseCodec.deriveEd25519Seed(phrase,words,serverId,ownerId)
        try{
            val keyPair=Ed25519Sign.KeyPair.newKeyPairFromSeed(seed)
            // Fields are newline-joined with a trailing newline, so a verifier must rebuild this
            // exact string; the AUTHORIZE tag keeps these signatures distinct from ROTATE ones.
            val message="SOLSANO-OWNER-REPLACE-PHRASE-V1\nAUTHORIZE\n$serverId\n$ownerId\n$generation\n$challengeId\n$nonce\n$expiresAt\n"
            val signature=Ed25519Sign(keyPair.privateKey).sign(raw(message))
            return Proof(b64(keyPair.publicKey),b64(signature))
        }finally{seed.fill(0)}
    }

    @Throws(GeneralSecurityException::class)
    fun signRotation(phrase:String,words:List<String>,serverId:String,ownerId:String,grantId:String,newDeviceId:String):Proof{
        val seed=OwnerPhraseCodec.deriveEd25519Seed(phrase,words,serverId,ownerId)
        try{
            val keyPair=Ed25519Sign.KeyPair.newKeyPairFromSeed(seed)
            val publicKey=b64(keyPair.publicKey)
            // The rotation message includes the signer's own encoded public key, so the signature
            // also covers that key.
            val message="SOLSANO-OWNER-REPLACE-PHRASE-V1\nROTATE\n$serverId\n$ownerId\n$grantId\n$newDeviceId\n$publicKey\n"
            val signature=Ed25519Sign(keyPair.privateKey).sign(raw(message))
            return Proof(publicKey,b64(signature))
        }finally{seed.fill(0)}
    }
}
