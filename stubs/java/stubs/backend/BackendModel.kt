/*
 * Stands in for the messenger's backend (not part of the app): the in-memory model of servers,
 * users, devices, sessions, chats, one-use grants and nonces, plus the checks the real service
 * makes with them - password hashes, P-256 ECDSA device and admin signatures, Ed25519 owner-phrase
 * signatures and the HS256 create-server service token.
 */
package stubs.backend

import app.solsano.messenger.data.MessageDto
import app.solsano.messenger.data.OneTimePrekeyDto
import com.google.crypto.tink.subtle.Ed25519Verify
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.time.Instant
import java.util.Base64
import java.util.UUID
import javax.crypto.Mac
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

/** A refusal: the HTTP status and the upper-case error code the app shows. */
internal class Fail(val code: Int, val error: String) : Exception(error)

internal fun now(): Instant = Instant.now()
internal fun uuid() = UUID.randomUUID().toString()

internal class Server(val id: String, val name: String) {
    var visibilityMode = "open"
    var offlineHours = 24
    var policyVersion = 1
    val users = LinkedHashMap<String, User>()
}

internal class User(val id: String, val server: Server, val username: String, var role: String, password: String) {
    private val salt = Proofs.random(16)
    private val hash = Proofs.passwordHash(password, salt)
    var externalOutbound = false
    var externalInbound = false
    var canReplaceAdminDevices = false
    var wipePending = false
    var adminKey: String? = null
    var adminKeyDevice: String? = null
    var phraseKey: String? = null
    var phraseGeneration = 0
    var securityGeneration = 1L
    var lastSeenAt: String? = null
    val devices = LinkedHashMap<String, Device>()
    val address get() = "${server.name}@$username"
    val isAdmin get() = role == "owner" || role == "admin"
    fun passwordMatches(password: String) = MessageDigest.isEqual(hash, Proofs.passwordHash(password, salt))
    fun activeDevices() = devices.values.filter { !it.revoked }
}

internal class Device(val id: String, val user: User, var identityKey: String, var signedPrekey: String, val authKey: String?, var cryptoMax: Int) {
    val createdAt = now().toString()
    var lastSeenAt: String? = null
    var signedPrekeySignature = ""
    val oneTimePrekeys = ArrayDeque<OneTimePrekeyDto>()
    var revoked = false
    var pushToken: String? = null
}

/**
 * A bearer session bound to one device id; the device may still be unregistered (a new device).
 * A refresh adds a new access token; earlier ones stay good until they expire, as issued tokens do.
 */
internal class Session(val user: User, val deviceId: String, val refresh: String, val refreshExpires: Instant) {
    var access = ""
    val accessExpires = HashMap<String, Instant>()
}

internal class Chat(val id: String, val a: User, val b: User) {
    val createdAt = now().toString()
    val messages = ArrayList<Msg>()
    fun has(user: User) = user === a || user === b
    fun peerOf(user: User) = if (user === a) b else a
}

internal class Msg(val id: Long, val chat: Chat, val sender: User, val senderDevice: String, var ciphertext: String?) {
    val createdAt = now().toString()
    var revokedAt: String? = null
    var deliveredAt: String? = null
    fun dto() = MessageDto(id, chat.id, sender.server.id, sender.id, ciphertext, createdAt, revokedAt, deliveredAt)
}

/** An invitation or a device-replacement authorization: one token, used once, until [expires]. */
internal class Grant(val kind: String, val token: String, val server: Server, val role: String, val target: User?, val expires: Instant) {
    val id = uuid()
}

/** A challenge nonce issued to one user's device for one [purpose], used once. */
internal class Nonce(val user: User?, val deviceId: String, val purpose: String, val expires: Instant)

internal object Proofs {
    private val rng = SecureRandom()
    fun random(size: Int) = ByteArray(size).also(rng::nextBytes)
    fun token(size: Int = 32): String = Base64.getUrlEncoder().withoutPadding().encodeToString(random(size))
    fun sha256Hex(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    fun passwordHash(password: String, salt: ByteArray): ByteArray =
        SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
            .generateSecret(PBEKeySpec(password.toCharArray(), salt, 20_000, 256)).encoded

    /** Decodes Base64 in either alphabet, padded or not, as the app's encoders differ per key. */
    fun b64(value: String): ByteArray {
        val std = value.trim().replace('-', '+').replace('_', '/')
        return Base64.getDecoder().decode(std + "=".repeat((4 - std.length % 4) % 4))
    }

    /** Whether [key] (X.509 P-256, Base64) is a readable EC public key. */
    fun isEcKey(key: String) = runCatching { KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(b64(key))) }.isSuccess

    /** SHA256withECDSA over [message]; the signature may be DER (java.security) or raw r||s. */
    fun verifyEc(key: String, message: ByteArray, signature: String): Boolean = runCatching {
        val publicKey = KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(b64(key)))
        val sig = b64(signature)
        listOf("SHA256withECDSA", "SHA256withECDSAinP1363Format").any { alg ->
            runCatching { Signature.getInstance(alg).run { initVerify(publicKey); update(message); verify(sig) } }.getOrDefault(false)
        }
    }.getOrDefault(false)

    fun verifyEd25519(key: String, message: ByteArray, signature: String): Boolean =
        runCatching { Ed25519Verify(b64(key)).verify(b64(signature), message); true }.getOrDefault(false)

    /** The admin proof text: a SOLSANO-ADMIN-V1 line, nonce, method, path and the body's SHA-256. */
    fun adminPayload(nonce: String, path: String, body: String) =
        "SOLSANO-ADMIN-V1\n$nonce\nPOST\n$path\n${sha256Hex(body.toByteArray())}".toByteArray()

    fun hs256(secret: String, text: String): String = Base64.getUrlEncoder().withoutPadding().encodeToString(
        Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(secret.toByteArray(), "HmacSHA256")) }.doFinal(text.toByteArray())
    )
}
