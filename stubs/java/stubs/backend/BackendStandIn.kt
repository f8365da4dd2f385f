/*
 * Stands in for the messenger's backend (not part of the app): serves HTTPS and the realtime
 * WebSocket on 127.0.0.1:443 for api.chat-service.example, api.messenger-host.example and
 * updates.example through okhttp's MockWebServer, with a certificate made at start whose PKCS12
 * trust store the app's JVM is pointed at. Requests go through Backend's route table under one
 * lock; the update host serves update.json and the APK placeholder it names.
 */
package stubs.backend

import com.google.gson.JsonParser
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import okio.Buffer
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.security.KeyStore
import java.security.MessageDigest
import java.time.Instant
import java.util.Base64
import java.util.concurrent.TimeUnit
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.concurrent.thread

object BackendStandIn {
    /** JVM-wide marker holding the trust store bytes: Robolectric loads this class once per sandbox. */
    private const val STARTED = "stubs.backend.trustStore"

    /**
     * Starts the stand-in once per JVM, then writes its trust store (PKCS12, password
     * "changeit") to [trustStore]; later calls, from any class loader, only write the file.
     */
    @JvmStatic
    fun ensureStarted(trustStore: File) {
        // A string constant is interned, so every sandbox's copy of this class locks the same object.
        synchronized(STARTED) {
            val stored = System.getProperty(STARTED) ?: start().also { System.setProperty(STARTED, it) }
            trustStore.absoluteFile.parentFile?.mkdirs()
            trustStore.writeBytes(Base64.getDecoder().decode(stored))
        }
    }

    /** A fresh create-server service token, signed with the JVM's service secret. */
    @JvmStatic
    fun issueServiceToken(): String = ServiceTokens.issue()

    private fun start(): String {
        val hosts = listOf("api.chat-service.example", "api.messenger-host.example", "updates.example")
        val held = HeldCertificate.Builder().commonName(hosts[0]).duration(3650, TimeUnit.DAYS)
            .apply { hosts.forEach(::addSubjectAlternativeName) }.build()
        val server = MockWebServer()
        server.useHttps(HandshakeCertificates.Builder().heldCertificate(held).build().sslSocketFactory(), false)
        server.dispatcher = StandInDispatcher
        // Binds where the hosts file points the API name (127.0.0.1 with stubs/hosts).
        server.start(InetAddress.getByName("api.chat-service.example"), 443)
        // MockWebServer queues every request it records; draining the queue keeps memory flat.
        thread(isDaemon = true, name = "backend-stand-in-drain") { while (true) server.takeRequest() }
        val trust = KeyStore.getInstance("PKCS12").apply {
            load(null, null)
            setCertificateEntry("backend-stand-in", held.certificate)
        }
        return Base64.getEncoder().encodeToString(ByteArrayOutputStream().also { trust.store(it, "changeit".toCharArray()) }.toByteArray())
    }
}

private object StandInDispatcher : Dispatcher() {
    private val realtime = Route("GET", "/realtime", Access.DEVICE) {}

    override fun dispatch(request: RecordedRequest): MockResponse {
        val url = request.requestUrl ?: return reply(400, mapOf("ok" to false, "error" to "BAD_REQUEST"))
        if (url.encodedPath.startsWith("/android/") && request.method == "GET") return Updates.serve(url.encodedPath)
        val raw = request.body.readUtf8()
        return try {
            synchronized(Backend) {
                if (url.encodedPath == "/realtime") return upgrade(Call(url.encodedPath, request, raw, emptyMap()))
                var params: Map<String, String> = emptyMap()
                val route = Backend.routes.firstOrNull { route ->
                    route.method == request.method && match(route.pattern, url.pathSegments)?.also { params = it } != null
                } ?: throw Fail(404, "NOT_FOUND")
                val call = Call(url.encodedPath, request, raw, params)
                Backend.authorize(call, route)
                when (val result = route.handle(call)) {
                    is Reply -> reply(result.code, result.body)
                    else -> reply(200, result)
                }
            }
        } catch (fail: Fail) {
            reply(fail.code, mapOf("ok" to false, "error" to fail.error))
        } catch (e: RuntimeException) {
            reply(400, mapOf("ok" to false, "error" to "BAD_REQUEST"))
        }
    }

    /** Pattern segments in braces bind the request's (decoded) path segment of that place. */
    private fun match(pattern: String, segments: List<String>): Map<String, String>? {
        val parts = pattern.trim('/').split('/')
        if (parts.size != segments.size) return null
        val params = HashMap<String, String>()
        parts.zip(segments).forEach { (part, segment) ->
            if (part.startsWith("{")) params[part.trim('{', '}')] = segment else if (part != segment) return null
        }
        return params
    }

    private fun upgrade(call: Call): MockResponse {
        Backend.authorize(call, realtime)
        val session = call.session
        return MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) = synchronized(Backend) { Backend.socketOpened(session, webSocket) }
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(code, null) }
            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = synchronized(Backend) { Backend.socketClosed(session.deviceId, webSocket) }
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = synchronized(Backend) { Backend.socketClosed(session.deviceId, webSocket) }
        })
    }

    private fun reply(code: Int, body: Any) = MockResponse().setResponseCode(code)
        .setHeader("Content-Type", "application/json; charset=utf-8").setBody(Backend.json(body))
}

/**
 * The update host: update.json names an APK placeholder, made at start, with its SHA-256 and a
 * versionCode above the app's (system property stubs.backend.updateVersionCode, default 2).
 */
private object Updates {
    private val versionCode = System.getProperty("stubs.backend.updateVersionCode")?.toLongOrNull() ?: 2
    private val apkPath = "/android/solsano-$versionCode.apk"
    private val apk = ByteArrayOutputStream().also { bytes ->
        ZipOutputStream(bytes).use { zip ->
            zip.putNextEntry(ZipEntry("AndroidManifest.xml"))
            zip.write("backend stand-in update placeholder, versionCode $versionCode, made ${Instant.now()}".toByteArray())
            zip.putNextEntry(ZipEntry("classes.dex"))
            zip.write(Proofs.random(4096))
        }
    }.toByteArray()
    private val manifest = Backend.json(mapOf(
        "versionCode" to versionCode, "versionName" to "1.0.$versionCode", "apkUrl" to "https://updates.example$apkPath",
        "sha256" to Proofs.sha256Hex(apk), "mandatory" to false, "notes" to null,
    ))

    fun serve(path: String): MockResponse = when (path) {
        "/android/update.json" -> MockResponse().setHeader("Content-Type", "application/json").setBody(manifest)
        apkPath -> MockResponse().setHeader("Content-Type", "application/vnd.android.package-archive").setBody(Buffer().write(apk))
        else -> MockResponse().setResponseCode(404)
    }
}

/**
 * The create-server service token: an HS256 JWT (aud sconnect-create-server; jti,
 * provision_request_id, provision_token) keyed with the system property
 * stubs.backend.serviceSecret, set to a random value at first use when absent.
 */
internal object ServiceTokens {
    private const val SECRET = "stubs.backend.serviceSecret"
    private fun secret() = synchronized(SECRET) {
        System.getProperty(SECRET) ?: Proofs.token().also { System.setProperty(SECRET, it) }
    }
    private fun part(json: String) = Base64.getUrlEncoder().withoutPadding().encodeToString(json.toByteArray())

    fun issue(): String {
        val head = part(Backend.json(mapOf("alg" to "HS256", "typ" to "JWT")))
        val body = part(Backend.json(mapOf(
            "aud" to "sconnect-create-server", "jti" to uuid(), "provision_request_id" to uuid(),
            "provision_token" to Proofs.token(), "exp" to Instant.now().plusSeconds(86_400).epochSecond,
        )))
        return "$head.$body.${Proofs.hs256(secret(), "$head.$body")}"
    }

    /** Returns the token's jti when its signature and claims hold. */
    fun verify(token: String): String {
        val parts = token.trim().split('.')
        val bad = Fail(403, "SERVICE_TOKEN_INVALID")
        if (parts.size != 3 || !MessageDigest.isEqual(
                Proofs.hs256(secret(), "${parts[0]}.${parts[1]}").toByteArray(), parts[2].toByteArray())) throw bad
        val claims = runCatching { JsonParser.parseString(String(Proofs.b64(parts[1]))).asJsonObject }.getOrNull() ?: throw bad
        fun claim(name: String) = claims.get(name)?.takeIf { it.isJsonPrimitive }?.asString?.takeIf { it.isNotBlank() }
        val header = runCatching { JsonParser.parseString(String(Proofs.b64(parts[0]))).asJsonObject }.getOrNull()
        if (header?.get("alg")?.asString != "HS256" || claim("aud") != "sconnect-create-server" ||
            claim("provision_request_id") == null || claim("provision_token") == null) throw bad
        claim("exp")?.toLongOrNull()?.let { if (it < Instant.now().epochSecond) throw bad }
        return claim("jti") ?: throw bad
    }
}
