/*
 * Jobs J15, J16 and J18 driven like a user from MainActivity against the backend stand-in, with a
 * Peer on the other side: a voice message held, recorded (the microphone stand-in) and sent; a
 * picked image sent in chunks, and received attachments opened in the media viewer and saved;
 * messages, receipts, revokes, a security notice and a device revocation arriving over the socket,
 * and the realtime client's own socket rules (close during connect, connect twice, server close).
 */
package app.solsano.messenger.jobs

import android.net.Uri
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import app.solsano.messenger.JobHarness
import app.solsano.messenger.realtime.RealtimeClient
import app.solsano.messenger.realtime.RealtimeEvent
import app.solsano.messenger.ui.SConnectAttachment
import app.solsano.messenger.ui.joinSConnectAttachmentChunks
import app.solsano.messenger.ui.parseSConnectAttachment
import app.solsano.messenger.ui.parseSConnectAttachmentChunk
import app.solsano.messenger.ui.toMessageTexts
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.android.SystemScreens
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import javax.imageio.ImageIO

/**
 * Each test signs in a new owner through signedIn and then acts only through the composed UI, a
 * Peer on the backend, and, in j18, extra RealtimeClient instances.
 */
@RunWith(RobolectricTestRunner::class)
class MediaRealtimeJobsTest {
    @get:Rule val rule = createComposeRule()
    /**
     * Set at the start of every test, because each test makes its own signed-in harness and peer.
     */
    private lateinit var h: JobHarness

    /** A PNG with [padding] bytes after it, so its Base64 runs past one message. */
    private fun png(padding: Int = 60_000): ByteArray {
        // Pixels along y = x % 30 are painted so the image is not a single flat colour before it
        // is encoded.
        val image = BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB).apply { for (x in 0 until 40) setRGB(x, x % 30, 0x3366cc) }
        // Padding bytes count 0, 1, …, 255 and wrap. With the default 60,000 bytes, the Base64
        // text is over 80,000 characters, which j16 expects to split into exactly two chunks.
        return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray() + ByteArray(padding) { it.toByte() }
    }

    private fun holdMic(millis: Long) {
        val mic = rule.onNodeWithContentDescription("Удерживайте для записи голосового сообщения")
        mic.performTouchInput { down(center) }
        // Sleeping moves real time for the recorder. advanceTimeBy moves the Compose main clock,
        // so timing in the UI sees the same hold length.
        Thread.sleep(millis)
        rule.mainClock.advanceTimeBy(millis)
        mic.performTouchInput { up() }
        rule.waitForIdle()
    }

    @Test fun j15VoiceMessageHeldRecordedSentAndPlayedByPeer() {
        h = signedIn(rule)
        val peer = Peer.invitedBy(h.vm)
        peer.send("скажи голосом")
        h.openChat(peer, "скажи голосом")
        // Only permission requests are answered, and every one is granted. Any other system screen
        // gets false.
        SystemScreens.answer = { contract, _ -> contract is ActivityResultContracts.RequestPermission }
        // After the permission grant, this press records nothing, so the next hold is the first
        // real recording attempt.
        holdMic(50) // the first press asks for the microphone
        holdMic(50)
        // A 50 ms hold is too short, so the app shows a hint instead of sending.
        h.waitFor("Удерживайте микрофон немного дольше для записи.")
        holdMic(1_200)
        // A 1,200 ms hold shows up as a one-second duration label once the voice message is sent.
        h.waitFor("0:01")
        // single() fails unless exactly one unread app message reached the peer. The !! fails if
        // that message is not a single attachment.
        val voice = peer.received().map { parseSConnectAttachment(it)!! }.single()
        assertEquals("voice" to "audio/mp4", voice.kind to voice.mime)
        val audio = Base64.getDecoder().decode(voice.data)
        // Bytes 4 to 7 of an ISO base media (MP4) file hold the ftyp box type, so this checks that
        // real container data was sent.
        assertEquals("ftyp", String(audio, 4, 4))
        assertTrue(audio.size in 1_000..450_000)
    }

    @Test fun j16AttachmentsGoInChunksOpenInTheViewerAndSave() {
        h = signedIn(rule)
        val peer = Peer.invitedBy(h.vm)
        peer.send("пришли фото")
        h.openChat(peer, "пришли фото")
        val photo = png()
        val picked = File(h.activity.cacheDir, "photo.png").apply { writeBytes(photo) }
        // Only the content picker gets an answer, the cached PNG. Other contracts get null.
        SystemScreens.answer = { contract, _ -> if (contract is ActivityResultContracts.GetContent) Uri.fromFile(picked) else null }
        rule.onNodeWithContentDescription("Прикрепить файл").performClick()
        h.click("Фото")
        h.waitFor("Отправить вложение?")
        rule.onNodeWithText("Отправить").performClick()
        h.waitFor("photo.png")
        // Three messages are the peer's request plus the two chunks of the photo.
        rule.waitUntil(20_000) { peer.history().size == 3 }
        val parts = peer.received().map { parseSConnectAttachmentChunk(it)!! }
        assertEquals(2, parts.size)
        // Giving the parts in reverse order means the bytes only match if joining does not rely on
        // list order.
        assertArrayEquals(photo, Base64.getDecoder().decode(joinSConnectAttachmentChunks(parts.reversed())!!.data))

        // With only 1,000 bytes of padding, these attachments are small. Each still goes through
        // toMessageTexts, so the app receives them the same way the app sends them.
        val image = png(1_000)
        listOf(
            SConnectAttachment("image", "peer.png", "image/png", Base64.getEncoder().encodeToString(image)),
            SConnectAttachment("video", "clip.mp4", "video/mp4", Base64.getEncoder().encodeToString(ByteArray(5_000) { 7 })),
            SConnectAttachment("file", "notes.txt", "text/plain", Base64.getEncoder().encodeToString("заметки".toByteArray())),
        ).flatMap { it.toMessageTexts() }.forEach { peer.send(it) }
        // The finder is run again on each performClick, so this one matcher finds the viewer's
        // close control each time a viewer is open. That control is the clickable node next to the
        // save label.
        val close = rule.onNode(hasClickAction() and hasAnySibling(hasText("Сохранить")))
        h.click("peer.png")
        rule.onNodeWithContentDescription("peer.png").assertExists()
        val saved = File(h.activity.cacheDir, "saved.png")
        // Saving goes through CreateDocument and lands in a cache file, so the bytes can be
        // compared.
        SystemScreens.answer = { contract, _ -> if (contract is ActivityResultContracts.CreateDocument) Uri.fromFile(saved) else null }
        h.click("Сохранить")
        h.waitFor("Сохранено")
        assertArrayEquals(image, saved.readBytes())
        close.performClick()
        h.click("clip.mp4")
        // The video viewer opened if its save action is shown. The next line checks that no
        // open-failure text appeared.
        h.node("Сохранить")
        assertTrue(rule.onAllNodes(hasText("Не удалось открыть", substring = true)).fetchSemanticsNodes().isEmpty())
        close.performClick()
        h.click("notes.txt")
        h.waitFor("Чтобы получить обычную копию")
    }

    @Test fun j18RealtimeMessagesReceiptsRevokesNoticesAndDeviceRevocation() {
        h = signedIn(rule)
        val peer = Peer.invitedBy(h.vm)
        val first = peer.send("раз")
        h.openChat(peer, "раз")
        val second = peer.send("два")
        h.waitFor("два")
        h.sendText("три")
        h.waitFor("три")
        // received() skips the peer's own messages by sender_user_id, so only the app user's text
        // is decrypted.
        assertEquals(listOf("три"), peer.received())
        val mine = peer.history().last().getLong("id")
        // The app's message was sent after the first peer message, so its id must be larger.
        assertTrue(mine > first)
        // The delivery receipt reaches the app over the socket and turns into a double tick.
        peer.call("api/v1/messages/$mine/delivered", JSONObject())
        h.waitFor("✓✓")
        peer.call("api/v1/messages/$second/revoke", JSONObject())
        h.waitFor("Удалено")
        h.gone("два")
        // A new identity on the same peer device makes the app show its key-check notice.
        peer.changeIdentity()
        h.waitFor("Необходимо проверить ключи")
        // The app's client on this phone, twice more: closed while it connects, it opens no socket;
        // connected again while open, it keeps one socket; closed by the server, it hears the close.
        val closedEarly = CopyOnWriteArrayList<RealtimeEvent>()
        // connect() followed at once by close(): the listener must get no events, as checked
        // below.
        RealtimeClient(h.activity) { closedEarly += it }.apply { connect(); close() }
        val heard = CopyOnWriteArrayList<RealtimeEvent>()
        // Incoming events are matched against this value by equality, so the payload text must
        // match exactly.
        val connected = RealtimeEvent.Hello("{\"type\":\"connected\"}")
        val watcher = RealtimeClient(h.activity) { heard += it }.also { it.connect() }
        rule.waitUntil(30_000) { connected in heard }
        // Calling connect on an already open client brings a second Hello. The five-second wait
        // then shows that no third one arrives.
        watcher.connect()
        rule.waitUntil(30_000) { heard.count { it == connected } == 2 }
        Thread.sleep(5_000)
        assertEquals(2, heard.count { it == connected })
        assertEquals(emptyList<RealtimeEvent>(), closedEarly)
        // A second session of the app user's own account, used to revoke the phone's current
        // device.
        val elsewhere = Peer.signIn(h.state.address)
        elsewhere.call("api/v1/devices/revoke", JSONObject().put("device_id", h.state.currentDeviceId))
        h.waitFor("Сессия завершена")
        h.node("Добро пожаловать")
        // The watcher client hears the revocation the server sends before it closes the socket.
        rule.waitUntil(30_000) { RealtimeEvent.DeviceRevoked("{\"type\":\"device_revoked\"}") in heard }
    }
}
