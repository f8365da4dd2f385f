/*
 * One part, index of total, of an attachment split under a shared id.
 */
package app.solsano.messenger.ui

data class SConnectAttachmentChunk(
    val id: String,
    val index: Int,
    val total: Int,
    val kind: String,
    val name: String,
    val mime: String,
    val data: String,
    val durationMs: Long = 0L,
    val wave: List<Int> = emptyList(),
)
