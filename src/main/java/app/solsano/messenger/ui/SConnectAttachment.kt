/*
 * Attachment payload whose duration and waveform default to zero and empty.
 */
package app.solsano.messenger.ui

data class SConnectAttachment(
    val kind: String,
    val name: String,
    val mime: String,
    val data: String,
    val durationMs: Long = 0L,
    val wave: List<Int> = emptyList(),
)
