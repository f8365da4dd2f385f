/*
 * One part, index of total, of an attachment split under a shared id. An attachment too long for
 * one message goes as several "SCONNECT_ATTACHMENT_CHUNK:" messages, each a JSON object of these
 * fields, and is joined again once every part has arrived.
 */
package app.solsano.messenger.ui

import org.json.JSONObject
import java.util.UUID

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

const val SCONNECT_ATTACHMENT_CHUNK_PREFIX = "SCONNECT_ATTACHMENT_CHUNK:"

/** Base64 characters per message; a smaller attachment goes whole. */
const val SCONNECT_ATTACHMENT_CHUNK_CHARS = 48_000

/** The message texts that carry this attachment, in order. */
fun SConnectAttachment.toMessageTexts(): List<String> {
    if (data.length <= SCONNECT_ATTACHMENT_CHUNK_CHARS) return listOf(toMessageText())
    val id = UUID.randomUUID().toString()
    val parts = data.chunked(SCONNECT_ATTACHMENT_CHUNK_CHARS)
    return parts.mapIndexed { index, part ->
        val json = putAttachmentFields(JSONObject(), kind, name, mime, part, durationMs, wave)
        SCONNECT_ATTACHMENT_CHUNK_PREFIX + json.put("id", id).put("index", index).put("total", parts.size)
    }
}

fun parseSConnectAttachmentChunk(text: String): SConnectAttachmentChunk? {
    if (!text.startsWith(SCONNECT_ATTACHMENT_CHUNK_PREFIX)) return null
    return runCatching {
        val json = JSONObject(text.removePrefix(SCONNECT_ATTACHMENT_CHUNK_PREFIX))
        readAttachmentFields(json).let { a ->
            SConnectAttachmentChunk(json.getString("id"), json.getInt("index"), json.getInt("total"), a.kind, a.name, a.mime, a.data, a.durationMs, a.wave)
        }
    }.getOrNull()?.takeIf { it.index in 0 until it.total }
}

/**
 * The whole attachment once [parts] (one id) hold every index of one total, else null. Parts
 * received twice count once.
 */
fun joinSConnectAttachmentChunks(parts: List<SConnectAttachmentChunk>): SConnectAttachment? {
    val first = parts.firstOrNull() ?: return null
    val byIndex = parts.associateBy { it.index }
    if (byIndex.size != first.total || parts.any { it.total != first.total }) return null
    val data = (0 until first.total).joinToString("") { byIndex.getValue(it).data }
    return SConnectAttachment(first.kind, first.name, first.mime, data, first.durationMs, first.wave)
}
