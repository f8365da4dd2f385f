/*
 * Attachment payload whose duration and waveform default to zero and empty, and its message form:
 * "SCONNECT_ATTACHMENT:" followed by a JSON object with the same fields, data in Base64.
 */
package app.solsano.messenger.ui

import org.json.JSONArray
import org.json.JSONObject

data class SConnectAttachment(
    val kind: String,
    val name: String,
    val mime: String,
    val data: String,
    val durationMs: Long = 0L,
    val wave: List<Int> = emptyList(),
)

const val SCONNECT_ATTACHMENT_PREFIX = "SCONNECT_ATTACHMENT:"

/** The fields shared with SConnectAttachmentChunk, written into [json]. */
internal fun putAttachmentFields(json: JSONObject, kind: String, name: String, mime: String, data: String, durationMs: Long, wave: List<Int>): JSONObject =
    json.put("kind", kind).put("name", name).put("mime", mime).put("data", data)
        .put("durationMs", durationMs).put("wave", JSONArray(wave))

/** The fields shared with SConnectAttachmentChunk, read from [json]. */
internal fun readAttachmentFields(json: JSONObject) = SConnectAttachment(
    json.getString("kind"),
    json.getString("name"),
    json.getString("mime"),
    json.getString("data"),
    json.optLong("durationMs"),
    json.optJSONArray("wave")?.let { array -> List(array.length()) { array.getInt(it) } }.orEmpty(),
)

fun SConnectAttachment.toMessageText(): String =
    SCONNECT_ATTACHMENT_PREFIX + putAttachmentFields(JSONObject(), kind, name, mime, data, durationMs, wave)

/** Reads a whole attachment message; any other text, or a malformed one, gives null. */
fun parseSConnectAttachment(text: String): SConnectAttachment? {
    if (!text.startsWith(SCONNECT_ATTACHMENT_PREFIX)) return null
    return runCatching { readAttachmentFields(JSONObject(text.removePrefix(SCONNECT_ATTACHMENT_PREFIX))) }.getOrNull()
}
