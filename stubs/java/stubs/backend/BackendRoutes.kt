/*
 * Stands in for the messenger's backend (not part of the app): the route table and the handlers
 * behind the app's Retrofit contract, its raw PIN-signed admin calls and the realtime socket.
 * All state lives in memory here and is guarded by one lock, taken per request by BackendStandIn.
 */
package stubs.backend

import app.solsano.messenger.data.AccessPolicyResponse
import app.solsano.messenger.data.AdminKeyEnrollChallengeResponse
import app.solsano.messenger.data.AdminMemberInfo
import app.solsano.messenger.data.AuthV2LoginResponse
import app.solsano.messenger.data.AuthV2MetaResponse
import app.solsano.messenger.data.AuthV2RefreshResponse
import app.solsano.messenger.data.AuthV2StateResponse
import app.solsano.messenger.data.Conversation
import app.solsano.messenger.data.ConversationListResponse
import app.solsano.messenger.data.DeviceListItem
import app.solsano.messenger.data.DeviceListResponse
import app.solsano.messenger.data.DirectConversationResponse
import app.solsano.messenger.data.GenericResponse
import app.solsano.messenger.data.HistoryResponse
import app.solsano.messenger.data.LoginChallengeResponse
import app.solsano.messenger.data.OneTimePrekeyDto
import app.solsano.messenger.data.OwnerKeyStatusResponse
import app.solsano.messenger.data.OwnerPhraseReplacementContextResponse
import app.solsano.messenger.data.OwnerPhraseStatusResponse
import app.solsano.messenger.data.PeerPrekeyDevice
import app.solsano.messenger.data.PeerPrekeyResponse
import app.solsano.messenger.data.ReceiptResponse
import app.solsano.messenger.data.SecurityNoticeDto
import app.solsano.messenger.data.SecurityNoticeListResponse
import app.solsano.messenger.data.UserLookupResponse
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import okhttp3.WebSocket
import okhttp3.mockwebserver.RecordedRequest
import java.time.Duration

/** Who may call a route: anyone, a session (its device maybe not registered yet), a registered device, an owner/admin, the owner. */
internal enum class Access { PUBLIC, SESSION, DEVICE, ADMIN, OWNER }

/** A reply with a status other than 200. */
internal class Reply(val code: Int, val body: Any)

/** [proof] is the admin proof challenge version a PIN-signed route demands (0: none). */
internal class Route(val method: String, val pattern: String, val access: Access, val proof: Int = 0, val handle: (Call) -> Any)

internal class Call(val path: String, private val request: RecordedRequest, val raw: String, val params: Map<String, String>) {
    lateinit var session: Session
    val user get() = session.user
    fun header(name: String): String? = request.getHeader(name)
    fun query(name: String): String? = request.requestUrl?.queryParameter(name)
    private val json: JsonObject by lazy {
        runCatching { JsonParser.parseString(raw.ifBlank { "{}" }).asJsonObject }.getOrElse { throw Fail(400, "BAD_JSON") }
    }
    fun opt(name: String): String? = json.get(name)?.takeIf { it.isJsonPrimitive }?.asString?.takeIf { it.isNotBlank() }
    fun str(name: String): String = opt(name) ?: throw Fail(400, "MISSING_${name.uppercase()}")
    fun bool(name: String): Boolean = json.get(name)?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isBoolean }?.asBoolean
        ?: throw Fail(400, "MISSING_${name.uppercase()}")
    fun int(name: String): Int? = json.get(name)?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isNumber }?.asInt
    fun list(name: String) = json.get(name)?.takeIf { it.isJsonArray }?.asJsonArray ?: throw Fail(400, "MISSING_${name.uppercase()}")
}

internal object Backend {
    const val ACCESS_SECONDS = 900
    private val gson = GsonBuilder().disableHtmlEscaping().create()
    private val nameRule = Regex("[a-z0-9][a-z0-9_-]{2,31}")
    private val servers = HashMap<String, Server>()
    private val usersById = HashMap<String, User>()
    private val devicesById = HashMap<String, Device>()
    private val byAccess = HashMap<String, Session>()
    private val byRefresh = HashMap<String, Session>()
    private val chats = LinkedHashMap<String, Chat>()
    private val messages = HashMap<Long, Msg>()
    private val sentByClientId = HashMap<String, Msg>()
    private val grants = HashMap<String, Grant>()
    private val nonces = HashMap<String, Nonce>()
    private val usedServiceTokens = HashSet<String>()
    private val notices = HashMap<User, MutableList<SecurityNoticeDto>>()
    private val sockets = HashMap<String, MutableSet<WebSocket>>()
    private var nextMessageId = 1L
    private var nextNoticeId = 1L

    val routes = listOf(
        Route("GET", "/api/v2/meta", Access.PUBLIC) { AuthV2MetaResponse(2, "active", ACCESS_SECONDS) },
        Route("POST", "/api/v2/auth/login-challenge", Access.PUBLIC, handle = ::loginChallenge),
        Route("POST", "/api/v2/auth/login", Access.PUBLIC, handle = ::login),
        Route("POST", "/api/v2/auth/refresh", Access.PUBLIC, handle = ::refresh),
        Route("POST", "/api/v2/servers/create", Access.PUBLIC, handle = ::createServer),
        Route("POST", "/api/v2/invitations/redeem", Access.PUBLIC, handle = ::redeemInvitation),
        Route("POST", "/api/v2/device-replacement/redeem", Access.PUBLIC, handle = ::redeemReplacement),
        Route("POST", "/api/v2/owner/phrase/replacement-context", Access.PUBLIC, handle = ::replacementContext),
        Route("GET", "/api/v2/auth/state", Access.SESSION) { c ->
            AuthV2StateResponse(true, c.user.role, c.user.server.offlineHours * 3600, c.user.server.policyVersion,
                now().toString(), c.user.securityGeneration, trust(c.session), trust(c.session) == "ACTIVE")
        },
        Route("POST", "/api/v2/auth/logout", Access.SESSION) { c -> endSession(c.session); ok() },
        Route("GET", "/api/v1/users/find", Access.SESSION) { c ->
            val user = findAddress(c.query("address").orEmpty(), c.user)
            UserLookupResponse(user.server.id, user.id, user.address)
        },
        Route("GET", "/api/v1/devices/{userId}", Access.SESSION) { c ->
            DeviceListResponse(visibleUser(c.params.getValue("userId"), c.user).activeDevices()
                .map { DeviceListItem(it.id, it.identityKey, it.signedPrekey, it.createdAt, it.lastSeenAt) })
        },
        Route("POST", "/api/v1/devices/register", Access.SESSION, handle = ::registerDevice),
        Route("POST", "/api/v1/devices/revoke", Access.SESSION) { c ->
            val device = devicesById[c.str("device_id")]?.takeIf { it.user === c.user && !it.revoked } ?: throw Fail(404, "DEVICE_NOT_FOUND")
            revoke(device, "device_revoked")
            ok()
        },
        Route("POST", "/api/v1/devices/compromised", Access.DEVICE) { c ->
            if (c.str("replacement_device_id") != c.session.deviceId) throw Fail(403, "REPLACEMENT_NOT_CALLER")
            val device = devicesById[c.str("compromised_device_id")]?.takeIf { it.user === c.user && it.id != c.session.deviceId }
                ?: throw Fail(404, "DEVICE_NOT_FOUND")
            revoke(device, "device_compromised")
            ok()
        },
        Route("POST", "/api/v1/devices/push", Access.DEVICE) { c ->
            if (c.str("device_id") != c.session.deviceId) throw Fail(403, "DEVICE_MISMATCH")
            c.user.devices.getValue(c.session.deviceId).pushToken = c.str("fcm_token")
            ok()
        },
        Route("GET", "/api/v1/device/access-policy", Access.DEVICE) { c -> AccessPolicyResponse(c.user.server.offlineHours) },
        Route("POST", "/api/v1/crypto/prekeys/publish", Access.DEVICE, handle = ::publishPrekeys),
        Route("GET", "/api/v1/crypto/prekeys/{userId}", Access.DEVICE, handle = ::peerPrekeys),
        Route("GET", "/api/v1/conversations", Access.DEVICE) { c ->
            ConversationListResponse(chats.values.filter { it.has(c.user) }.sortedByDescending { it.messages.lastOrNull()?.id ?: 0 }.map { chat ->
                val last = chat.messages.lastOrNull()
                Conversation(chat.id, "direct", chat.createdAt, chat.peerOf(c.user).address, last?.id, last?.createdAt)
            })
        },
        Route("POST", "/api/v1/conversations/direct", Access.DEVICE, handle = ::createDirect),
        Route("GET", "/api/v1/messages/history/{conversationId}", Access.DEVICE, handle = ::history),
        Route("POST", "/api/v1/messages/send", Access.DEVICE, handle = ::send),
        Route("POST", "/api/v1/messages/{messageId}/delivered", Access.DEVICE, handle = ::delivered),
        Route("POST", "/api/v1/messages/{messageId}/revoke", Access.DEVICE, handle = ::revokeMessage),
        Route("GET", "/api/v1/security/notices", Access.DEVICE) { c ->
            val after = c.query("after_id")?.toLongOrNull() ?: 0
            SecurityNoticeListResponse(notices[c.user].orEmpty().filter { it.id > after })
        },
        Route("POST", "/api/v1/admin/proof/challenge", Access.ADMIN) { c -> challenge(c, "proof_v1") },
        Route("POST", "/api/v2/admin/proof/challenge", Access.ADMIN) { c -> challenge(c, "proof_v2") },
        Route("GET", "/api/v1/admin/dashboard", Access.ADMIN, handle = ::dashboard),
        Route("POST", "/api/v1/admin/policy", Access.ADMIN, 1) { c ->
            val mode = c.str("visibility_mode").takeIf { it == "open" || it == "closed" } ?: throw Fail(400, "BAD_VISIBILITY_MODE")
            val hours = c.int("offline_access_hours")?.takeIf { it in 0..720 } ?: throw Fail(400, "BAD_OFFLINE_HOURS")
            c.user.server.apply { visibilityMode = mode; offlineHours = hours; policyVersion++ }
            ok()
        },
        Route("POST", "/api/v1/admin/member-policy", Access.ADMIN, 1) { c ->
            val target = managed(c)
            val outbound = c.bool("external_outbound")
            target.externalInbound = c.bool("external_inbound")
            target.externalOutbound = outbound
            ok()
        },
        Route("POST", "/api/v1/admin/promote", Access.OWNER, 1) { c ->
            managed(c).takeIf { it.role == "member" }?.apply { role = "admin" } ?: throw Fail(409, "NOT_A_MEMBER")
            ok()
        },
        Route("POST", "/api/v1/admin/demote", Access.OWNER, 1) { c ->
            managed(c).takeIf { it.role == "admin" }?.apply {
                role = "member"; adminKey = null; adminKeyDevice = null; canReplaceAdminDevices = false
            } ?: throw Fail(409, "NOT_AN_ADMIN")
            ok()
        },
        Route("POST", "/api/v1/admin/remove", Access.ADMIN, 1) { c ->
            val target = managed(c)
            target.activeDevices().forEach { revoke(it, "device_revoked") }
            target.server.users.remove(target.username)
            usersById.remove(target.id)
            ok()
        },
        Route("POST", "/api/v1/admin/revoke", Access.ADMIN, 1) { c ->
            val target = managed(c)
            target.activeDevices().forEach { revoke(it, "device_revoked") }
            target.wipePending = true
            ok()
        },
        Route("POST", "/api/v2/admin/device-replacement/issue", Access.ADMIN, 2, ::issueReplacement),
        Route("POST", "/api/v2/invitations/create", Access.ADMIN) { c ->
            val role = c.opt("role") ?: "member"
            if (role != "member" && role != "admin") throw Fail(400, "BAD_ROLE")
            if (role == "admin" && c.user.role != "owner") throw Fail(403, "OWNER_REQUIRED")
            val grant = grant("invite", "solsano-v2:${role}_invite:", c.user.server, role, null, Duration.ofDays(7))
            mapOf("ok" to true, "token" to grant.token, "invitation_id" to grant.id, "role" to role, "expires_at" to grant.expires.toString())
        },
        Route("POST", "/api/v2/owner/replacement-delegate", Access.OWNER) { c ->
            val target = c.user.server.users[c.str("username")]?.takeIf { it.role == "admin" } ?: throw Fail(404, "ADMIN_NOT_FOUND")
            target.canReplaceAdminDevices = c.bool("enabled")
            ok()
        },
        Route("POST", "/api/v2/admin/key/enroll-challenge", Access.ADMIN) { c -> challenge(c, "/api/v2/admin/key/enroll") },
        Route("POST", "/api/v2/admin/key/enroll", Access.ADMIN) { c -> enrollKey(c, "/api/v2/admin/key/enroll") },
        Route("POST", "/api/v2/owner/key/enroll-challenge", Access.OWNER) { c -> challenge(c, "/api/v2/owner/key/enroll") },
        Route("POST", "/api/v2/owner/key/enroll", Access.OWNER) { c -> enrollKey(c, "/api/v2/owner/key/enroll") },
        Route("POST", "/api/v2/owner/key/rebind-challenge", Access.OWNER) { c ->
            if (keyAction(c.session) != "REBIND_READY") throw Fail(409, "REBIND_NOT_READY")
            challenge(c, "/api/v2/owner/key/rebind")
        },
        Route("POST", "/api/v2/owner/key/rebind", Access.OWNER) { c -> enrollKey(c, "/api/v2/owner/key/rebind") },
        // Fingerprints are the SHA-256 of the key text as enrolled, as the app computes its own.
        Route("GET", "/api/v2/owner/key/status", Access.ADMIN) { c ->
            val key = c.user.adminKey
            OwnerKeyStatusResponse(true, key != null, keyAction(c.session), trust(c.session) == "ACTIVE",
                key != null && c.user.adminKeyDevice == c.session.deviceId, key?.let { Proofs.sha256Hex(it.toByteArray()) })
        },
        Route("POST", "/api/v1/admin/enroll-owner-key", Access.OWNER) { c -> legacyOwnerKey(c, "ENROLL") },
        Route("POST", "/api/v1/admin/rebind-owner-key", Access.OWNER) { c -> legacyOwnerKey(c, "REBIND_READY") },
        Route("POST", "/api/v1/admin/migrate-owner-key", Access.OWNER) { c -> legacyOwnerKey(c, "READY") },
        Route("GET", "/api/v2/owner/phrase/status", Access.OWNER) { c ->
            OwnerPhraseStatusResponse(true, c.user.phraseKey != null, c.user.phraseGeneration.takeIf { it > 0 },
                c.user.phraseKey?.let { Proofs.sha256Hex(it.toByteArray()) })
        },
        Route("POST", "/api/v2/owner/phrase/enroll", Access.OWNER, 2) { c ->
            val key = c.str("recovery_public_key")
            if (!key.matches(Regex("[A-Za-z0-9_-]{43}"))) throw Fail(400, "BAD_RECOVERY_KEY")
            // Registered once; a new phrase comes only with an owner device replacement.
            if (c.user.phraseKey != null) throw Fail(409, "PHRASE_ALREADY_ENROLLED")
            c.user.phraseKey = key
            c.user.phraseGeneration++
            Reply(201, mapOf("ok" to true, "generation" to c.user.phraseGeneration))
        },
    )

    // --- sessions and access ---

    /** Checks the bearer token, the device header and the route's access level, then the admin proof. */
    fun authorize(c: Call, route: Route) {
        if (route.access == Access.PUBLIC) return
        val token = c.header("Authorization")?.removePrefix("Bearer ")?.trim()
        val session = byAccess[token]?.takeIf { it.accessExpires[token]?.isAfter(now()) == true } ?: throw Fail(401, "UNAUTHORIZED")
        // The app leaves the header out while its identity awaits post-wipe rotation; then the session's device stands.
        if ((c.header("X-SConnect-Device-ID") ?: session.deviceId) != session.deviceId) throw Fail(401, "DEVICE_MISMATCH")
        val device = session.user.devices[session.deviceId]
        if (device?.revoked == true || usersById[session.user.id] == null) {
            endSession(session)
            throw Fail(401, "DEVICE_REVOKED")
        }
        c.session = session
        if (route.access != Access.SESSION && device == null) throw Fail(403, "DEVICE_NOT_REGISTERED")
        if (route.access == Access.ADMIN && !session.user.isAdmin) throw Fail(403, "ADMIN_REQUIRED")
        if (route.access == Access.OWNER && session.user.role != "owner") throw Fail(403, "OWNER_REQUIRED")
        now().toString().let { device?.lastSeenAt = it; session.user.lastSeenAt = it }
        if (route.proof != 0) checkProof(c, route.proof)
    }

    /** A PIN-signed admin call: a nonce issued to this device for this version, signed by the device's enrolled admin key. */
    private fun checkProof(c: Call, version: Int) {
        val nonce = c.header("X-Solsano-Admin-Nonce") ?: throw Fail(428, "ADMIN_PROOF_REQUIRED")
        val signature = c.header("X-Solsano-Admin-Signature") ?: throw Fail(428, "ADMIN_PROOF_REQUIRED")
        takeNonce(nonce, c, "proof_v$version")
        val key = c.user.adminKey?.takeIf { c.user.adminKeyDevice == c.session.deviceId } ?: throw Fail(403, "ADMIN_KEY_NOT_ACTIVE")
        if (!Proofs.verifyEc(key, Proofs.adminPayload(nonce, c.path, c.raw), signature)) throw Fail(403, "ADMIN_PROOF_INVALID")
    }

    private fun takeNonce(value: String, c: Call, purpose: String) {
        val nonce = nonces.remove(value)
        if (nonce == null || nonce.purpose != purpose || nonce.user !== c.user || nonce.deviceId != c.session.deviceId ||
            nonce.expires.isBefore(now())) throw Fail(403, "NONCE_INVALID")
    }

    private fun challenge(c: Call, purpose: String) = AdminKeyEnrollChallengeResponse(issueNonce(c.user, c.session.deviceId, purpose, 300), 300)

    /** Issues a nonce and drops the expired ones, so unused challenges don't pile up. */
    private fun issueNonce(user: User?, deviceId: String, purpose: String, seconds: Long): String {
        nonces.values.removeIf { it.expires.isBefore(now()) }
        return Proofs.token().also { nonces[it] = Nonce(user, deviceId, purpose, now().plusSeconds(seconds)) }
    }

    private fun openSession(user: User, deviceId: String): AuthV2LoginResponse {
        val session = Session(user, deviceId, Proofs.token(), now().plus(Duration.ofDays(30)))
        byRefresh[session.refresh] = session
        newAccess(session)
        return AuthV2LoginResponse(session.access, ACCESS_SECONDS, session.refresh, session.refreshExpires.toString(),
            user.address, user.role, trust(session), user.securityGeneration, user.server.offlineHours * 3600,
            user.server.policyVersion, now().toString())
    }

    private fun newAccess(session: Session) {
        session.accessExpires.entries.removeIf { (token, expires) -> expires.isBefore(now()).also { if (it) byAccess.remove(token) } }
        session.access = Proofs.token()
        session.accessExpires[session.access] = now().plusSeconds(ACCESS_SECONDS.toLong())
        byAccess[session.access] = session
    }

    private fun endSession(session: Session) {
        session.accessExpires.keys.forEach(byAccess::remove)
        byRefresh.remove(session.refresh)
    }

    /** ACTIVE when this device holds the enrolled admin key; members have no admin trust. */
    private fun trust(session: Session) = when {
        !session.user.isAdmin -> "REVOKED"
        session.user.adminKey != null && session.user.adminKeyDevice == session.deviceId -> "ACTIVE"
        else -> "PROVIDER_APPROVAL_REQUIRED"
    }

    private fun keyAction(session: Session) = when {
        session.user.adminKey == null -> "ENROLL"
        session.user.adminKeyDevice == session.deviceId -> "READY"
        else -> "REBIND_READY"
    }

    // --- entry: login, create, redeem ---

    private fun loginChallenge(c: Call) =
        LoginChallengeResponse(issueNonce(null, c.str("device_id"), "login:${c.str("server")}:${c.str("username")}", 120))

    /** A registered device proves itself by its identity key's signature over the challenge; a new one joins pending. */
    private fun login(c: Call): AuthV2LoginResponse {
        val deviceId = c.str("device_id")
        val challenge = c.str("challenge")
        val nonce = nonces.remove(challenge)
        if (nonce == null || nonce.deviceId != deviceId || nonce.purpose != "login:${c.str("server")}:${c.str("username")}" ||
            nonce.expires.isBefore(now())) throw Fail(401, "CHALLENGE_INVALID")
        val user = servers[c.str("server")]?.users?.get(c.str("username"))?.takeIf { it.passwordMatches(c.str("password")) }
            ?: throw Fail(401, "INVALID_CREDENTIALS")
        val device = devicesById[deviceId]
        if (device != null) {
            if (device.user !== user) throw Fail(409, "DEVICE_ID_TAKEN")
            if (device.revoked) throw Fail(403, "DEVICE_REVOKED")
            if (!Proofs.verifyEc(device.identityKey, challenge.toByteArray(), c.str("device_signature"))) {
                throw Fail(401, "DEVICE_SIGNATURE_INVALID")
            }
        }
        return openSession(user, deviceId)
    }

    private fun refresh(c: Call): AuthV2RefreshResponse {
        val session = byRefresh[c.str("refresh_token")]?.takeIf { it.refreshExpires.isAfter(now()) } ?: throw Fail(401, "REFRESH_INVALID")
        if (session.user.devices[session.deviceId]?.revoked == true || usersById[session.user.id] == null) {
            endSession(session)
            throw Fail(401, "DEVICE_REVOKED")
        }
        newAccess(session)
        val user = session.user
        return AuthV2RefreshResponse(session.access, ACCESS_SECONDS, trust(session), user.securityGeneration,
            user.server.offlineHours * 3600, user.server.policyVersion, now().toString())
    }

    /** Reads a new device's keys from an entry request; nothing is stored until [attach]. */
    private fun newDevice(c: Call, user: User): Device {
        val id = c.str("device_id")
        if (devicesById.containsKey(id)) throw Fail(409, "DEVICE_ID_TAKEN")
        val identity = c.str("identity_key")
        val authKey = c.str("device_public_key")
        if (!Proofs.isEcKey(identity) || !Proofs.isEcKey(authKey)) throw Fail(400, "BAD_DEVICE_KEY")
        return Device(id, user, identity, c.str("signed_prekey"), authKey, c.int("crypto_protocol_max") ?: 4)
    }

    private fun attach(device: Device) {
        device.user.devices[device.id] = device
        devicesById[device.id] = device
    }

    private fun newUser(c: Call, server: Server, role: String): User {
        val username = c.str("username")
        val password = c.str("password")
        if (!nameRule.matches(username)) throw Fail(400, "BAD_USERNAME")
        if (password.length < 8) throw Fail(400, "WEAK_PASSWORD")
        if (server.users.containsKey(username)) throw Fail(409, "USERNAME_TAKEN")
        return User(uuid(), server, username, role, password)
    }

    private fun createServer(c: Call): AuthV2LoginResponse {
        val jti = ServiceTokens.verify(c.str("service_token"))
        if (jti in usedServiceTokens) throw Fail(403, "SERVICE_TOKEN_USED")
        val name = c.str("server")
        if (!nameRule.matches(name)) throw Fail(400, "BAD_SERVER_NAME")
        if (servers.containsKey(name)) throw Fail(409, "SERVER_EXISTS")
        val server = Server(uuid(), name)
        val owner = newUser(c, server, "owner")
        val device = newDevice(c, owner)
        usedServiceTokens += jti
        servers[name] = server
        server.users[owner.username] = owner
        usersById[owner.id] = owner
        attach(device)
        return openSession(owner, device.id)
    }

    private fun grant(kind: String, prefix: String, server: Server, role: String, target: User?, life: Duration) =
        Grant(kind, prefix + Proofs.token(), server, role, target, now().plus(life)).also { grants[it.token] = it }

    private fun liveGrant(token: String, kind: String) =
        grants[token]?.takeIf { it.kind == kind && it.expires.isAfter(now()) } ?: throw Fail(403, "TOKEN_INVALID")

    private fun redeemInvitation(c: Call): AuthV2LoginResponse {
        val grant = liveGrant(c.str("token"), "invite")
        val user = newUser(c, grant.server, grant.role)
        val device = newDevice(c, user)
        grants.remove(grant.token)
        grant.server.users[user.username] = user
        usersById[user.id] = user
        attach(device)
        return openSession(user, device.id)
    }

    /** The Engine's device-replacement code for a server's owner, which whoever runs the backend issues (BackendMain's console). */
    fun issueOwnerReplacement(serverName: String): String? = synchronized(this) {
        val owner = servers[serverName]?.users?.values?.firstOrNull { it.role == "owner" } ?: return null
        grant("replace", "solsano-v2:device_replace:", owner.server, owner.role, owner, Duration.ofDays(1)).token
    }

    /** Owners and replacement delegates may replace an admin's or the owner's device; any admin a member's. */
    private fun issueReplacement(c: Call): Reply {
        val target = c.user.server.users[c.str("username")] ?: throw Fail(404, "USER_NOT_FOUND")
        val allowed = target.role == "member" || c.user.role == "owner" || c.user.canReplaceAdminDevices
        if (!allowed) throw Fail(403, "REPLACEMENT_NOT_ALLOWED")
        val grant = grant("replace", "solsano-v2:device_replace:", target.server, target.role, target, Duration.ofDays(1))
        return Reply(201, mapOf("ok" to true, "token" to grant.token, "replacement_id" to grant.id, "username" to target.username,
            "role" to target.role, "expires_at" to grant.expires.toString(), "fresh_crypto_required" to true))
    }

    private fun replacementContext(c: Call): OwnerPhraseReplacementContextResponse {
        val grant = liveGrant(c.str("token"), "replace")
        val owner = grant.target?.takeIf { it.phraseKey != null } ?: throw Fail(409, "OWNER_PHRASE_NOT_ENROLLED")
        return OwnerPhraseReplacementContextResponse(true, grant.server.id, owner.id, grant.id, owner.phraseGeneration, grant.expires.toString())
    }

    /**
     * The new device signs "token\ndevice_id" with its auth key; an owner with an enrolled phrase
     * also signs the ROTATE line with its new phrase's Ed25519 key, which replaces the enrolled one.
     * The old devices are then revoked.
     */
    private fun redeemReplacement(c: Call): AuthV2LoginResponse {
        val token = c.str("token")
        val grant = liveGrant(token, "replace")
        val user = grant.target?.takeIf { usersById[it.id] === it } ?: throw Fail(403, "TOKEN_INVALID")
        if (!user.passwordMatches(c.str("password"))) throw Fail(401, "INVALID_CREDENTIALS")
        val device = newDevice(c, user)
        if (!Proofs.verifyEc(device.authKey!!, "$token\n${device.id}".toByteArray(), c.str("device_auth_signature"))) {
            throw Fail(401, "DEVICE_SIGNATURE_INVALID")
        }
        // The app makes new 12 words on the new phone: their key signs the ROTATE line and replaces the old phrase.
        val newPhraseKey = user.phraseKey?.let {
            val key = c.str("recovery_public_key")
            val rotation = "SOLSANO-OWNER-REPLACE-PHRASE-V1\nROTATE\n${user.server.id}\n${user.id}\n${grant.id}\n${device.id}\n$key\n"
            if (c.opt("recovery_phrase_confirmed") != "true" || !Proofs.verifyEd25519(key, rotation.toByteArray(), c.str("recovery_signature"))) {
                throw Fail(403, "OWNER_PHRASE_PROOF_INVALID")
            }
            key
        }
        grants.remove(token)
        user.activeDevices().forEach { revoke(it, null) }
        attach(device)
        newPhraseKey?.let { user.phraseKey = it; user.phraseGeneration++ }
        user.wipePending = false
        notify(user, "device_replaced")
        return openSession(user, device.id)
    }

    // --- devices and prekeys ---

    private fun registerDevice(c: Call): GenericResponse {
        val id = c.str("device_id")
        if (id != c.session.deviceId) throw Fail(403, "DEVICE_MISMATCH")
        val identity = c.str("identity_key")
        if (!Proofs.isEcKey(identity)) throw Fail(400, "BAD_DEVICE_KEY")
        val known = c.user.devices[id]
        if (known != null) {
            if (known.identityKey != identity) {
                known.identityKey = identity
                c.user.securityGeneration++
                notify(c.user, "identity_changed")
            }
            known.signedPrekey = c.str("signed_prekey")
        } else {
            val others = c.user.activeDevices().isNotEmpty()
            attach(Device(id, c.user, identity, c.str("signed_prekey"), null, c.int("crypto_protocol_max") ?: 4))
            c.user.wipePending = false
            if (others) {
                c.user.securityGeneration++
                notify(c.user, "new_device")
            }
        }
        return ok()
    }

    /** Marks a device revoked, ends its sessions and closes its realtime socket with 4409. */
    private fun revoke(device: Device, noticeKind: String?) {
        device.revoked = true
        device.oneTimePrekeys.clear()
        device.user.securityGeneration++
        byRefresh.values.filter { it.user === device.user && it.deviceId == device.id }.forEach(::endSession)
        val event = gson.toJson(mapOf("type" to "device_revoked", "device_id" to device.id))
        sockets.remove(device.id)?.forEach { it.send(event); it.close(4409, "device_revoked") }
        noticeKind?.let { notify(device.user, it) }
    }

    private fun publishPrekeys(c: Call): GenericResponse {
        if (c.str("device_id") != c.session.deviceId) throw Fail(403, "DEVICE_MISMATCH")
        val device = c.user.devices.getValue(c.session.deviceId)
        if (c.str("identity_key") != device.identityKey) throw Fail(409, "IDENTITY_MISMATCH")
        val oneTime = c.list("one_time_prekeys").map {
            val item = it.asJsonObject
            OneTimePrekeyDto(item.get("id").asString, item.get("public_key").asString)
        }
        device.signedPrekey = c.str("signed_prekey")
        device.signedPrekeySignature = c.str("signed_prekey_signature")
        val held = device.oneTimePrekeys.map { it.id }.toSet()
        device.oneTimePrekeys.addAll(oneTime.filter { it.id !in held })
        return ok()
    }

    /** Each device's bundle, each one-time prekey handed out once; the asking device is left out. */
    private fun peerPrekeys(c: Call) = PeerPrekeyResponse(
        visibleUser(c.params.getValue("userId"), c.user).activeDevices().filter { it.id != c.session.deviceId && it.signedPrekeySignature.isNotEmpty() }.map {
            PeerPrekeyDevice(it.id, it.identityKey, it.signedPrekey, it.signedPrekeySignature, it.oneTimePrekeys.removeFirstOrNull(), it.cryptoMax)
        }
    )

    // --- users and chats ---

    /** An address is "server@username", as the app shows it; a leading '#' before the server name is allowed. */
    private fun findAddress(address: String, asker: User): User {
        val server = address.trim().removePrefix("#").substringBefore('@', "")
        val user = servers[server]?.users?.get(address.substringAfter('@', "")) ?: throw Fail(404, "USER_NOT_FOUND")
        return visible(user, asker)
    }

    private fun visibleUser(userId: String, asker: User) = visible(usersById[userId] ?: throw Fail(404, "USER_NOT_FOUND"), asker)

    /** A closed server's users are found only from inside it. */
    private fun visible(user: User, asker: User) =
        user.takeIf { it.server === asker.server || it.server.visibilityMode == "open" } ?: throw Fail(404, "USER_NOT_FOUND")

    /** Across servers the sender needs external outbound and the receiver external inbound. */
    private fun checkExternal(from: User, to: User) {
        if (from.server !== to.server && !(from.externalOutbound && to.externalInbound)) throw Fail(403, "EXTERNAL_NOT_ALLOWED")
    }

    private fun createDirect(c: Call): DirectConversationResponse {
        val peer = findAddress(c.str("address"), c.user)
        if (peer === c.user) throw Fail(400, "SELF_CONVERSATION")
        checkExternal(c.user, peer)
        val chat = chats.values.firstOrNull { it.has(c.user) && it.has(peer) } ?: Chat(uuid(), c.user, peer).also { chats[it.id] = it }
        return DirectConversationResponse(chat.id)
    }

    private fun chatOf(c: Call, id: String) = chats[id]?.takeIf { it.has(c.user) } ?: throw Fail(404, "CONVERSATION_NOT_FOUND")

    private fun history(c: Call): HistoryResponse {
        val chat = chatOf(c, c.params.getValue("conversationId"))
        val limit = (c.query("limit")?.toIntOrNull() ?: 50).coerceIn(1, 200)
        val before = c.query("before_id")?.toLongOrNull() ?: Long.MAX_VALUE
        val older = chat.messages.filter { it.id < before }
        val page = older.takeLast(limit)
        return HistoryResponse(page.map { it.dto() }, page.firstOrNull()?.id?.takeIf { older.size > page.size })
    }

    /** The ciphertext is relayed as the app sent it; a repeated client_message_id returns the first message. */
    private fun send(c: Call): Any {
        val chat = chatOf(c, c.str("conversation_id"))
        val clientKey = c.user.id + "/" + c.str("client_message_id")
        sentByClientId[clientKey]?.let { return it.dto() }
        checkExternal(c.user, chat.peerOf(c.user))
        val msg = Msg(nextMessageId++, chat, c.user, c.session.deviceId, c.str("ciphertext"))
        chat.messages += msg
        messages[msg.id] = msg
        sentByClientId[clientKey] = msg
        push(listOf(chat.a, chat.b), c.session.deviceId, event("message", msg.dto()))
        return msg.dto()
    }

    private fun messageOf(c: Call) =
        messages[c.params.getValue("messageId").toLongOrNull()]?.takeIf { it.chat.has(c.user) } ?: throw Fail(404, "MESSAGE_NOT_FOUND")

    private fun delivered(c: Call): ReceiptResponse {
        val msg = messageOf(c)
        if (msg.sender === c.user) throw Fail(409, "OWN_MESSAGE")
        if (msg.deliveredAt == null) {
            msg.deliveredAt = now().toString()
            push(listOf(msg.sender), c.session.deviceId, event("receipt", mapOf("message_id" to msg.id,
                "conversation_id" to msg.chat.id, "delivered_at" to msg.deliveredAt)))
        }
        return ReceiptResponse(true, msg.id, msg.deliveredAt)
    }

    private fun revokeMessage(c: Call): GenericResponse {
        val msg = messageOf(c)
        if (msg.sender !== c.user) throw Fail(403, "NOT_SENDER")
        if (msg.revokedAt == null) {
            msg.revokedAt = now().toString()
            msg.ciphertext = null
            push(listOf(msg.chat.a, msg.chat.b), c.session.deviceId, event("message_revoked", mapOf("message_id" to msg.id,
                "conversation_id" to msg.chat.id, "revoked_at" to msg.revokedAt)))
        }
        return ok()
    }

    /** A notice goes to the user and to everyone who shares a chat with them. */
    private fun notify(user: User, kind: String) {
        val recipients = chats.values.filter { it.has(user) }.map { it.peerOf(user) }.toSet() + user
        for (recipient in recipients) {
            val notice = SecurityNoticeDto(nextNoticeId++, kind, user.address, now().toString())
            notices.getOrPut(recipient) { mutableListOf() } += notice
            push(listOf(recipient), null, event("security_notice", notice))
        }
    }

    // --- administration ---

    private fun dashboard(c: Call): Map<String, Any> {
        val server = c.user.server
        return mapOf(
            "server" to mapOf("server_id" to server.id, "name" to server.name, "visibility_mode" to server.visibilityMode,
                "offline_access_hours" to server.offlineHours, "policy_version" to server.policyVersion),
            "members" to server.users.values.map {
                AdminMemberInfo(it.username, it.role, it.externalOutbound, it.externalInbound, it.canReplaceAdminDevices,
                    it.wipePending, it.adminKey != null, it.lastSeenAt, it.id,
                    if (it.activeDevices().isEmpty()) "no_active_device" else "active")
            },
        )
    }

    /** The member named in the body, when the caller may act on them: the owner on anyone else, an admin on members. */
    private fun managed(c: Call): User {
        val target = c.user.server.users[c.str("username")] ?: throw Fail(404, "USER_NOT_FOUND")
        if (target === c.user || target.role == "owner" || (target.role == "admin" && c.user.role != "owner")) {
            throw Fail(403, "NOT_ALLOWED")
        }
        return target
    }

    /** Enrolls or rebinds the caller's admin key: password, a fresh nonce for [path], and the new key's own signature. */
    private fun enrollKey(c: Call, path: String): GenericResponse {
        val key = c.str("public_key")
        val nonce = c.str("nonce")
        takeNonce(nonce, c, path)
        if (!c.user.passwordMatches(c.str("password"))) throw Fail(401, "INVALID_CREDENTIALS")
        val action = keyAction(c.session)
        if (path.endsWith("/rebind") && action != "REBIND_READY" || path.endsWith("/owner/key/enroll") && action != "ENROLL" ||
            path.endsWith("/admin/key/enroll") && action == "READY") throw Fail(409, "KEY_STATE_$action")
        val body = "{\"public_key\":\"$key\"}"
        if (!Proofs.verifyEc(key, Proofs.adminPayload(nonce, path, body), c.str("signature"))) throw Fail(403, "KEY_SIGNATURE_INVALID")
        c.user.adminKey = key
        c.user.adminKeyDevice = c.session.deviceId
        return ok()
    }

    /** The v1 owner-key calls: enroll when none, rebind from another device, migrate on the bound device. */
    private fun legacyOwnerKey(c: Call, needed: String): GenericResponse {
        val key = c.str("public_key")
        if (!c.user.passwordMatches(c.str("password"))) throw Fail(401, "INVALID_CREDENTIALS")
        if (keyAction(c.session) != needed) throw Fail(409, "KEY_STATE_${keyAction(c.session)}")
        if (!Proofs.isEcKey(key)) throw Fail(400, "BAD_PUBLIC_KEY")
        c.user.adminKey = key
        c.user.adminKeyDevice = c.session.deviceId
        return ok()
    }

    // --- realtime ---

    /** Keeps a socket for a registered device; the caller has authorized [session] through a DEVICE route. */
    fun socketOpened(session: Session, socket: WebSocket) {
        if (session.user.devices[session.deviceId]?.revoked == false) {
            sockets.getOrPut(session.deviceId) { mutableSetOf() } += socket
        } else socket.close(4409, "device_revoked")
    }

    fun socketClosed(deviceId: String, socket: WebSocket) {
        sockets[deviceId]?.remove(socket)
    }

    private fun event(type: String, payload: Any): String =
        gson.toJsonTree(payload).asJsonObject.apply { addProperty("type", type) }.toString()

    private fun push(users: Collection<User>, exceptDevice: String?, event: String) {
        users.toSet().flatMap { it.activeDevices() }.filter { it.id != exceptDevice }
            .forEach { device -> sockets[device.id]?.forEach { it.send(event) } }
    }

    private fun ok() = GenericResponse(ok = true)

    fun json(body: Any): String = gson.toJson(body)
}
