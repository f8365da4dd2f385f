/*
 * Reads the BIP39 English wordlist asset and stops with an error unless its SHA-256 matches the
 * pinned hex digest. It then returns the non-empty lines after checking their shape.
 */
package app.solsano.messenger.security

import android.content.Context
import java.io.IOException
import java.io.InputStream
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

object OwnerPhraseWordlist {
    private const val SHA256="2f5eed53a4727b4bf8880d8f3f199efc90e58503646d9ff8eff3a2ed3b24dbda"
    @Throws(IOException::class, NoSuchAlgorithmException::class)
    fun load(context:Context):List<String>{
        val bytes=context.assets.open("bip39-english.txt").use(InputStream::readBytes)
        // Masking with 255 makes each byte print as two lowercase hex digits, matching the pinned
        // string's format.
        val actual=MessageDigest.getInstance("SHA-256").digest(bytes).joinToString(""){"%02x".format(it.toInt() and 255)}
        if(actual!=SHA256)error("Unverified BIP39 wordlist: Owner Phrase disabled")
        val words=String(bytes,Charsets.UTF_8).lineSequence().filter(String::isNotEmpty).toList()
        // Requires exactly 2048 unique words, beginning with "abandon" and ending with "zoo".
        require(words.size==2048&&words.toSet().size==2048&&words.first()=="abandon"&&words.last()=="zoo")
        return words
    }
}
