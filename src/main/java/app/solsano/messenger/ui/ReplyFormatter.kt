/*
 * Builds reply text, placing a one-line quote of the original above the trimmed reply.
 */
package app.solsano.messenger.ui

object ReplyFormatter {
    fun quote(original: String): String {
        if (original.startsWith("SCONNECT_ATTACHMENT:")) return "[вложение]"
        if (original.startsWith("SCONNECT_ATTACHMENT_CHUNK:")) return "[вложение]"
        // Runs of CR, LF or tab become one space: "a\r\n\tb" gives "a b".
        val flat = original.replace(Regex("[\\r\\n\\t]+"), " ").trim().take(140)
        return flat.ifBlank { "[сообщение]" }
    }
    fun compose(quoted: String?, reply: String): String {
        val body = reply.trim()
        if (quoted.isNullOrBlank()) return body
        return "↪ ${quote(quoted)}\n$body"
    }
}
