/*
 * Splits an address at its first '@' into a user name after it and a server name before it, with
 * fixed fallbacks when blank.
 */
package app.solsano.messenger.ui

/** UI-only presentation helpers. Protocol identifiers remain untouched. */

fun displayUserName(address: String?): String {
    val value = address.orEmpty()
    // Without '@', the whole string is returned.
    return value.substringAfter('@').ifBlank { "Контакт" }
}

fun displayServerName(address: String?): String {
    val value = address.orEmpty()
    return value.substringBefore('@').ifBlank { "Solsano" }
}
