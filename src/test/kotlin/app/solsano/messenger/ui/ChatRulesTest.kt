/*
 * The rules the chat jobs rest on, without the screens: the reply quote, attachment messages and
 * their chunks, the bounded attachment read (the 2 MB limit), the voice recording policy and the
 * order of security notices.
 */
package app.solsano.messenger.ui

import app.solsano.messenger.data.SecurityNoticeDto
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.ByteArrayInputStream
import java.io.InputStream

/**
 * These are plain JUnit checks with no Android runtime.
 */
class ChatRulesTest {
    @Test fun replyQuoteIsOneTrimmedLine() {
        // CR, LF and tab collapse to single spaces and the ends are trimmed.
        assertEquals("a b", ReplyFormatter.quote(" a\r\n\tb "))
        // The quote is cut to its first 140 characters.
        assertEquals("x".repeat(140), ReplyFormatter.quote("x".repeat(200)))
        assertEquals("[сообщение]", ReplyFormatter.quote(" \n "))
        // Text starting with either attachment prefix is quoted as a placeholder, not as its JSON.
        assertEquals("[вложение]", ReplyFormatter.quote("SCONNECT_ATTACHMENT:{}"))
        assertEquals("[вложение]", ReplyFormatter.quote("SCONNECT_ATTACHMENT_CHUNK:{}"))
        assertEquals("ответ", ReplyFormatter.compose(null, "  ответ "))
        // A null or blank quote leaves only the trimmed reply.
        assertEquals("ответ", ReplyFormatter.compose(" ", "ответ"))
        // Example: the quote "Привет\nвсем" becomes "↪ Привет всем", then a newline, then the
        // trimmed reply.
        assertEquals("↪ Привет всем\nответ", ReplyFormatter.compose("Привет\nвсем", " ответ\n"))
    }

    @Test fun attachmentsGoWholeUpToOneMessageElseInChunksThatJoinOnlyWhenComplete() {
        // Data of exactly SCONNECT_ATTACHMENT_CHUNK_CHARS still goes as one whole message.
        val small = SConnectAttachment("voice", "v.m4a", "audio/mp4", "A".repeat(SCONNECT_ATTACHMENT_CHUNK_CHARS), 1_500, listOf(1, 5))
        assertEquals(listOf(small), small.toMessageTexts().map { parseSConnectAttachment(it) })
        // JSON that lacks the other attachment fields parses to null.
        assertNull(parseSConnectAttachment("SCONNECT_ATTACHMENT:{\"kind\":\"file\"}"))
        assertNull(parseSConnectAttachment("привет"))

        // The data is 2N+1 characters, where N is SCONNECT_ATTACHMENT_CHUNK_CHARS, so it goes as
        // three chunks.
        val big = small.copy(data = "B".repeat(SCONNECT_ATTACHMENT_CHUNK_CHARS) + "C".repeat(SCONNECT_ATTACHMENT_CHUNK_CHARS + 1))
        val parts = big.toMessageTexts().map { parseSConnectAttachmentChunk(it)!! }
        assertEquals(listOf(0, 1, 2), parts.map { it.index })
        assertEquals(1, parts.map { it.id to it.total }.toSet().size)
        // Joining ignores order and tolerates a duplicate chunk 1.
        assertEquals(big, joinSConnectAttachmentChunks(parts.reversed() + parts[1]))
        // A set missing chunk 0 cannot be joined.
        assertNull(joinSConnectAttachmentChunks(parts.drop(1)))
        // Chunks that disagree on total are refused.
        assertNull(joinSConnectAttachmentChunks(parts.take(2) + parts[2].copy(total = 4)))
        // Index 3 is out of range for a total of 3, so the chunk is refused at parse time.
        val outOfRange = big.toMessageTexts()[2].replace("\"index\":2", "\"index\":3")
        assertNull(parseSConnectAttachmentChunk(outOfRange))
    }

    @Test fun boundedReadReturnsAtMostTheLimitElseNull() {
        // A stream exactly at the limit is read whole; one byte over gives null, and an empty
        // stream gives an empty array.
        assertArrayEquals(byteArrayOf(1, 2, 3, 4), BoundedAttachmentReader.read(ByteArrayInputStream(byteArrayOf(1, 2, 3, 4)), 4))
        assertNull(BoundedAttachmentReader.read(ByteArrayInputStream(ByteArray(5)), 4))
        assertEquals(0, BoundedAttachmentReader.read(ByteArrayInputStream(ByteArray(0)), 4)!!.size)
        // A stream that answers bulk reads with 0 is read byte by byte.
        val trickle = object : InputStream() {
            var left = 3
            override fun read() = if (left-- > 0) 9 else -1
            override fun read(b: ByteArray, off: Int, len: Int) = if (left > 0) 0 else -1
        }
        // The reader must not treat a bulk read of 0 as the end of the stream.
        assertArrayEquals(byteArrayOf(9, 9, 9), BoundedAttachmentReader.read(trickle, 2 * 1024 * 1024))
        // A limit above 8 MB is refused by failing, not by returning null.
        assertTrue(runCatching { BoundedAttachmentReader.read(ByteArrayInputStream(ByteArray(1)), 8 * 1024 * 1024 + 1) }.isFailure)
    }

    @Test fun voiceIsSentOnlyWithinLimitsAndWhenEveryFlagAllows() {
        // The defaults all allow sending, so each call below changes one input only.
        fun send(ms: Long = 1_000, bytes: Int = 10, released: Boolean = true, stopped: Boolean = true, limit: Boolean = false, authorized: Boolean = true) =
            VoiceRecordingPolicy.canSend(ms, bytes, released, stopped, limit, authorized)
        // Duration is allowed from 450 through 119 999 ms, and size from 1 through 450 000 bytes.
        assertTrue(send(ms = 450) && send(ms = 119_999) && send(bytes = 1) && send(bytes = 450_000))
        assertFalse(send(ms = 449) || send(ms = 120_000) || send(bytes = 0) || send(bytes = 450_001))
        // Any one blocking flag stops the send.
        assertFalse(send(released = false) || send(stopped = false) || send(limit = true) || send(authorized = false))
    }

    @Test fun securityNoticesGoInIdOrderAlone() {
        val notices = listOf(
            SecurityNoticeDto(7, "new_device", "s@a", "2026-12-18T10:00:00Z"),
            SecurityNoticeDto(2, "identity_changed", null, "2026-12-18T12:00:00Z"),
            SecurityNoticeDto(5, "device_revoked", "s@b", null),
        )
        // Sorting goes by id alone, regardless of kind, time or null fields.
        assertEquals(listOf(2L, 5L, 7L), notices.sortedWith(SecurityNoticeComparator()).map { it.id })
    }
}
