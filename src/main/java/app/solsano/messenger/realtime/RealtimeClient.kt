/*
 * Keeps one authenticated WebSocket open to the realtime endpoint and turns each incoming text
 * frame into a RealtimeEvent for the caller's callback. Before each attempt, a coroutine on the IO
 * scope refreshes the access token, reads the device id and then opens the socket. Failures and
 * ordinary closes go through scheduleReconnect, which waits two seconds and reopens. The volatile
 * explicitlyClosed and reconnectScheduled flags are shared by the listener callbacks, the delay
 * coroutine and close(), and they decide whether another attempt happens; a socket that a later
 * attempt has replaced schedules none.
 */
package app.solsano.messenger.realtime

import android.content.Context
import app.solsano.messenger.data.ApiClient
import app.solsano.messenger.data.SessionStore
import app.solsano.messenger.security.DeviceIdentityStore
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

/**
 * Maintains one WebSocket to the realtime service and forwards events.
 * Reconnects automatically after a fixed delay while running, and closes itself
 * when the server reports that this device was revoked (custom code 4409).
 */
class RealtimeClient(
    context: Context,
    private val onEvent: (RealtimeEvent) -> Unit
) {
    private val appContext = context.applicationContext
    /**
     * SupervisorJob stops one failed launch from cancelling the scope, so later reconnect
     * coroutines can still start.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val store = SessionStore(context.applicationContext)
    /**
     * OkHttp sends a ping every 20 seconds and fails the socket if no pong comes back, which
     * reaches onFailure and a reconnect.
     */
    private val client = OkHttpClient.Builder()
        .pingInterval(20, TimeUnit.SECONDS)
        .build()

    @Volatile private var ws: WebSocket? = null
    // Set only when the device is explicitly revoked (4409) or close() is called.
    // Cleared at the start of every connect().
    @Volatile private var explicitlyClosed = false
    // True while a reconnect delay is pending. Prevents stacking multiple delay
    // coroutines if both onClosed and onFailure fire for the same socket.
    @Volatile private var reconnectScheduled = false
    // Counts the sockets opened; a replaced socket's close or failure no longer matches it and is ignored.
    @Volatile private var socketGeneration = 0

    /**
     * Clearing the flag first lets a client stopped by close() or by revocation be started again.
     */
    fun connect() {
        explicitlyClosed = false
        openSocket()
    }

    private fun openSocket() {
        // The token refresh may block, so it runs inside the IO coroutine.
        scope.launch {
            // The refresh runs only when a refresh token is stored, and its errors are swallowed,
            // so the stored token is used either way. A session vault wiped meanwhile reads as no
            // token, so a pending reconnect ends here instead of crashing the process.
            if (!runCatching { store.refreshToken() }.getOrNull().isNullOrBlank()) {
                runCatching { ApiClient.refreshAccessTokenBlocking(appContext) }
            }
            // With no token or no device id the coroutine returns without scheduling a reconnect,
            // so nothing retries until connect() is called again.
            val token = runCatching { store.token() }.getOrNull() ?: return@launch
            val deviceId = runCatching { DeviceIdentityStore(appContext).existingDeviceId() }.getOrNull() ?: return@launch

            val builder = Request.Builder()
                .url("wss://api.chat-service.example/realtime")
                .header("Authorization", "Bearer $token")
            if (deviceId.isNotBlank()) {
                builder.header("X-SConnect-Device-ID", deviceId)
            }
            val request = builder.build()

            // close() may have run during the refresh; no socket opens after it.
            if (explicitlyClosed) return@launch
            val generation = ++socketGeneration
            ws?.cancel()
            ws = client.newWebSocket(request, object : WebSocketListener() {

                override fun onOpen(webSocket: WebSocket, response: Response) {
                    // Clearing the flag here lets a later drop schedule a fresh attempt.
                    reconnectScheduled = false
                    onEvent(RealtimeEvent.Hello("{\"type\":\"connected\"}"))
                }

                override fun onMessage(webSocket: WebSocket, text: String) {
                    // Text that is not valid JSON, or has no type, yields "" and lands in the
                    // Hello fallback.
                    val type = runCatching { JSONObject(text).optString("type") }.getOrDefault("")
                    when (type) {
                        "message" -> onEvent(RealtimeEvent.Message(text))
                        "receipt" -> onEvent(RealtimeEvent.Receipt(text))
                        "message_revoked" -> onEvent(RealtimeEvent.Revoked(text))
                        "device_revoked" -> onEvent(RealtimeEvent.DeviceRevoked(text))
                        "security_notice" -> onEvent(RealtimeEvent.SecurityNotice(text))
                        else -> onEvent(RealtimeEvent.Hello(text))
                    }
                }

                override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                    if (generation == socketGeneration) scheduleReconnect()
                }

                // The server's close is answered, so that onClosed follows it.
                override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                    webSocket.close(1000, null)
                }

                override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                    if (generation != socketGeneration) return
                    if (code == 4409) {
                        // Revoked device — terminal, do NOT reconnect.
                        explicitlyClosed = true
                        onEvent(RealtimeEvent.DeviceRevoked("{\"type\":\"device_revoked\"}"))
                        return
                    }
                    // Any other close is recoverable unless the client was closed on purpose.
                    if (!explicitlyClosed) {
                        scheduleReconnect()
                    }
                }
            })
        }
    }

    private fun scheduleReconnect() {
        // If onFailure and onClosed both fire for one socket, the first call sets the flag and the
        // second returns here.
        if (explicitlyClosed || reconnectScheduled) return
        reconnectScheduled = true
        scope.launch {
            delay(2_000)
            // If close() ran during the two-second wait, this attempt is dropped.
            if (!explicitlyClosed) {
                reconnectScheduled = false
                openSocket()
            }
        }
    }

    fun close() {
        explicitlyClosed = true
        reconnectScheduled = false
        // Code 1000 is a normal closure, and because explicitlyClosed is already set, onClosed
        // will not reconnect.
        ws?.close(1000, "client_close")
        ws = null
    }
}
