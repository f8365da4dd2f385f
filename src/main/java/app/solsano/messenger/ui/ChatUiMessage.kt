/*
 * Holds one chat message for display; revoked, system and delivered default to false, and
 * createdAt may be null.
 */
package app.solsano.messenger.ui

data class ChatUiMessage(
    val id: Long,
    val text: String,
    val mine: Boolean,
    val createdAt: String?,
    val revoked: Boolean = false,
    val system: Boolean = false,
    val delivered: Boolean = false,
)
