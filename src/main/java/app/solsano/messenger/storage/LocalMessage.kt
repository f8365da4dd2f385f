/*
 * Defines one stored chat message keyed by its server id; delivered and system default to false.
 */
package app.solsano.messenger.storage

data class LocalMessage(
    val serverMessageId: Long,
    val conversationId: String,
    val body: String,
    val mine: Boolean,
    val createdAt: String?,
    val revoked: Boolean,
    val delivered: Boolean = false,
    val system: Boolean = false,
)
