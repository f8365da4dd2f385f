/*
 * The view model behind every screen: it holds the UiState the screens draw, the signed-in session
 * and the app's stores, and runs each user action against the server on viewModelScope, reporting
 * failures as UiState.error text. This file holds the session, entry and navigation members;
 * AppViewModelChats.kt holds chats and realtime, AppViewModelAdmin.kt devices and administration.
 */
package app.solsano.messenger.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.solsano.messenger.data.ApiClient
import app.solsano.messenger.data.AuthV2DeviceReplacementRedeemRequest
import app.solsano.messenger.data.AuthV2InvitationRedeemRequest
import app.solsano.messenger.data.AuthV2LoginRequest
import app.solsano.messenger.data.AuthV2LoginResponse
import app.solsano.messenger.data.Conversation
import app.solsano.messenger.data.CreateServerRequest
import app.solsano.messenger.data.DeviceCompromisedRequest
import app.solsano.messenger.data.DeviceRegisterRequest
import app.solsano.messenger.data.LoginChallengeRequest
import app.solsano.messenger.data.SConnectApi
import app.solsano.messenger.data.SessionStore
import app.solsano.messenger.realtime.RealtimeClient
import app.solsano.messenger.security.DeviceAuthKeyStore
import app.solsano.messenger.security.DeviceIdentityStore
import app.solsano.messenger.security.DeviceSecurityManager
import app.solsano.messenger.security.ExplicitLogoutRecovery
import app.solsano.messenger.security.MessageCryptoCoordinator
import app.solsano.messenger.security.OwnerPhraseProofSigner
import app.solsano.messenger.security.OwnerPhraseWordlist
import app.solsano.messenger.security.PrekeyManager
import app.solsano.messenger.security.WipeGuard
import app.solsano.messenger.storage.EncryptedMessageStore
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext
import retrofit2.HttpException
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap

class AppViewModel(application: Application) : AndroidViewModel(application) {
    internal val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state.asStateFlow()
    internal val store = SessionStore(application)
    internal val api: SConnectApi = ApiClient.create(application)
    // The stores below read the PIN-bound vault, which stays locked until the PIN screen is
    // passed, so they are built on first use rather than here.
    internal val localMessages by lazy { EncryptedMessageStore(application) }
    internal val wipeGuard = WipeGuard(application)
    internal val identity by lazy { DeviceIdentityStore(application) }
    internal val crypto by lazy { MessageCryptoCoordinator(application, api) }
    internal val deviceSecurity by lazy { DeviceSecurityManager(application, api) }
    /** Keeps sends in call order, so the chunks of one attachment arrive in sequence. */
    internal val sendQueue = Mutex()
    /** Runs notice fetches one at a time, so an earlier answer never replaces a later one. */
    internal val noticeFetch = Mutex()
    /** Last-message previews of the chat list, kept in memory only. */
    internal val previews = ConcurrentHashMap<String, String>()
    internal var realtime: RealtimeClient? = null
    /** An admin mutation waiting for its Master PIN (UiState.pendingAdminActionTitle names it). */
    internal var pendingAdminAction: (suspend (CharArray) -> Unit)? = null
    private var restoreStarted = false

    internal val app: Application get() = getApplication()

    /**
     * Runs [block] on the IO dispatcher; a failure becomes UiState.error, mapped by [errorText]
     * with [failure] as the text for anything it does not recognise. With [busy] the state shows
     * loading meanwhile.
     */
    internal fun work(failure: String, busy: Boolean = false, block: suspend () -> Unit) {
        viewModelScope.launch(Dispatchers.IO) {
            if (busy) _state.update { it.copy(loading = true, error = null) }
            try {
                block()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _state.update { it.copy(error = errorText(e, failure)) }
            } finally {
                if (busy) _state.update { it.copy(loading = false) }
            }
        }
    }

    /**
     * Russian text for a failure: a [UserMessage] as it is, connection and server faults by kind,
     * anything else [failure].
     */
    internal fun errorText(e: Throwable, failure: String): String = when {
        e is UserMessage -> e.message.orEmpty()
        e is HttpException && e.code() >= 500 -> "Ошибка сервера. Попробуйте ещё раз"
        e is IOException -> "Нет соединения с сервером"
        else -> failure
    }

    /** A refusal whose text is already meant for the user. */
    internal class UserMessage(text: String) : Exception(text)

    /** Runs a screen's callback on the main thread, where Compose state is written. */
    internal suspend fun <T> onMain(block: () -> T): T = withContext(Dispatchers.Main) { block() }

    // --- session and entry ---

    fun onUnlocked() {
        if (restoreStarted) {
            // A later unlock (after an auto-lock) catches up with what arrived meanwhile, or
            // retries the start-up steps that an unreachable server cut short.
            val state = _state.value
            if (!state.loggedIn || state.pendingExistingDevices.isNotEmpty()) return
            if (realtime == null) work("Нет соединения с сервером") { checkStartupAccess() } else reopenActiveChat()
            return
        }
        restoreStarted = true
        viewModelScope.launch(Dispatchers.IO) {
            try {
                // A logout or emergency wipe left unfinished must complete before anything shows.
                logoutResult(app, this@AppViewModel).getOrThrow()
                cleanupWipe().getOrThrow()
                if (store.token() == null) return@launch
                _state.update { it.copy(loggedIn = true, address = store.address().orEmpty(), role = store.role().orEmpty()) }
                ApiClient.refreshAccessTokenBlocking(app)
                checkStartupAccess()
            } catch (e: CancellationException) {
                throw e
            } catch (e: HttpException) {
                // The server no longer accepts this session.
                if (e.code() == 401 || e.code() == 403) clearSession()
                else _state.update { it.copy(error = errorText(e, "Соединение прервано")) }
            } catch (e: Exception) {
                _state.update { it.copy(error = errorText(e, "Локальная защищённая сессия повреждена. Не удаляйте данные приложения; проверьте устройство.")) }
            } finally {
                _state.update { it.copy(sessionRestoreComplete = true) }
            }
        }
    }

    fun onEmergencyWipe() {
        endSessionWork()
        previews.clear()
        restoreStarted = false
        val cleanup = securityWipeCleanup()
        _state.value = UiState(
            sessionRestoreComplete = true,
            error = cleanup.exceptionOrNull()?.let { "Не удалось удалить локальную базу" },
        )
        viewModelScope.launch(Dispatchers.IO) { runCatching { store.clear() } }
    }

    fun login(server: String, username: String, password: String) {
        enter("Неверный адрес или пароль") {
            val device = identity.getOrCreate()
            val challenge = api.authV2LoginChallenge(LoginChallengeRequest(server, username, device.deviceId)).challenge
            val signature = identity.signDeviceChallenge(challenge)
                ?: throw UserMessage("Для этого устройства не зарегистрирован ключ входа.")
            api.authV2Login(AuthV2LoginRequest(server, username, password, device.deviceId, challenge, signature))
        }
    }

    fun joinByInvitation(token: String, username: String, password: String) {
        enter("Приглашение недействительно или истекло", registersDevice = true) {
            val device = identity.getOrCreate()
            api.authV2RedeemInvitation(AuthV2InvitationRedeemRequest(
                token.trim(), username, password, device.deviceId, device.identityPublicKey,
                device.signedPreKeyPublic, DeviceAuthKeyStore().getOrCreatePublicKey(),
            ))
        }
    }

    fun createServer(serviceToken: String, server: String, username: String, password: String) {
        val name = Regex("[a-z0-9][a-z0-9_-]{2,31}")
        val refusal = when {
            !name.matches(server) -> "Имя сервера: 3–32 символа, только a-z, 0-9, _ и -, первый символ — буква или цифра"
            !name.matches(username) -> "Имя владельца: 3–32 символа, только a-z, 0-9, _ и -, первый символ — буква или цифра"
            password.length < 8 -> "Пароль владельца должен содержать минимум 8 символов"
            else -> null
        }
        if (refusal != null) {
            _state.update { it.copy(error = refusal) }
            return
        }
        enter("Не удалось проверить состояние создания сервера. Не создавайте новый QR до проверки администратором.", registersDevice = true) {
            val device = identity.getOrCreate()
            try {
                api.createServer(CreateServerRequest(
                    serviceToken.trim(), server, username, password, device.deviceId, device.identityPublicKey,
                    device.signedPreKeyPublic, DeviceAuthKeyStore().getOrCreatePublicKey(),
                ))
            } catch (e: HttpException) {
                if (e.code() == 409) throw UserMessage("Сервер уже создан. Войдите с именем сервера и паролем владельца.")
                throw e
            }
        }
    }

    /** Redeems a device-replacement token; an owner's replacement also carries its new 12 words. */
    internal fun redeemDeviceReplacement(token: String, password: String, ownerPhrase: OwnerPhraseReplacementSpec? = null) {
        enter("Не удалось заменить устройство", registersDevice = true) {
            // The replacement is a new device: a new Device ID and E2EE identity, whatever this phone held before.
            val device = identity.rotateForReplacement()
            val deviceKeys = DeviceAuthKeyStore()
            val devicePublicKey = deviceKeys.rotateForReplacement()
            // The signature ties the token to this device's new id, so it cannot be replayed
            // for another device.
            val deviceSignature = deviceKeys.sign("${token.trim()}\n${device.deviceId}")
            val proof = ownerPhrase?.let {
                OwnerPhraseProofSigner.signRotation(
                    it.phrase, OwnerPhraseWordlist.load(app), it.serverId, it.ownerUserId, it.authorizationId, device.deviceId,
                )
            }
            api.authV2RedeemDeviceReplacement(AuthV2DeviceReplacementRedeemRequest(
                token.trim(), password, device.deviceId, device.identityPublicKey, device.signedPreKeyPublic,
                devicePublicKey, proof?.publicKey, proof?.signature, deviceSignature, proof?.let { true },
            ))
        }
    }

    /**
     * Runs one entry request and signs in with its answer. [registersDevice] is set where the
     * server registers the device from the request's keys, so only the prekeys remain to publish.
     */
    private fun enter(failure: String, registersDevice: Boolean = false, request: suspend () -> AuthV2LoginResponse) {
        work(failure, busy = true) {
            val session = request()
            store.saveV2(session.access_token, session.refresh_token, session.address, session.role)
            _state.update { it.copy(loggedIn = true, address = session.address, role = session.role, error = null) }
            if (registersDevice) {
                wipeGuard.markNewDeviceBoundary()
                api.publishPrekeys(PrekeyManager(app).buildBundle())
            }
            checkStartupAccess()
        }
    }

    /**
     * Finds this account and device on the server: a known device goes to the chat list, a first
     * device registers at once, and a new device beside existing ones waits on the new-device
     * screen.
     */
    suspend fun prepareDeviceAfterAuthentication() {
        val me = api.findUser(_state.value.address)
        val device = identity.getOrCreate()
        val existing = api.devices(me.user_id).devices
        _state.update { it.copy(ownServerId = me.server_id, ownUserId = me.user_id, currentDeviceId = device.deviceId) }
        when {
            existing.any { it.device_id == device.deviceId } -> enterHome()
            existing.isEmpty() -> {
                registerCurrentDevice()
                enterHome()
            }
            else -> _state.update { it.copy(pendingExistingDevices = existing) }
        }
    }

    private suspend fun registerCurrentDevice() {
        val device = identity.getOrCreate()
        api.registerDevice(DeviceRegisterRequest(device.deviceId, device.identityPublicKey, device.signedPreKeyPublic))
        api.publishPrekeys(PrekeyManager(app).buildBundle())
    }

    /** Opens the chat list and starts what keeps it current. */
    private suspend fun enterHome() {
        _state.update { it.copy(screen = Screen.HOME, pendingExistingDevices = emptyList(), sessionRestoreComplete = true) }
        // The session stands by now; a failure to load must not be reported as a failed sign-in.
        runCatching { loadConversations() }.onFailure { e -> _state.update { it.copy(error = errorText(e, "Соединение прервано")) } }
        runCatching { fetchSecurityNoticesOnly() }
        // The socket comes last: connecting refreshes the access token, which calls in flight would trip over.
        if (realtime == null) {
            // A closed client may still deliver a late event; only the current one is heard.
            lateinit var client: RealtimeClient
            client = RealtimeClient(app) { event -> if (realtime === client) onRealtimeEvent(event) }
            realtime = client.also { it.connect() }
        }
    }

    /**
     * After an emergency wipe the old device identity is gone: this device comes back under a
     * new identity, and the old one is reported as compromised.
     */
    suspend fun completePostWipeRotation() {
        val compromised = wipeGuard.pendingCompromisedDeviceId()
        var device = identity.getOrCreate()
        if (device.deviceId == compromised) device = identity.rotateForReplacement()
        DeviceAuthKeyStore().rotateForReplacement()
        registerCurrentDevice()
        if (compromised != null) {
            api.deviceCompromised(DeviceCompromisedRequest(compromised, device.deviceId))
            wipeGuard.clearPendingCompromise()
        }
        wipeGuard.clearPostWipeRotation()
        val me = api.findUser(_state.value.address)
        _state.update { it.copy(ownServerId = me.server_id, ownUserId = me.user_id, currentDeviceId = device.deviceId) }
        enterHome()
    }

    /** Sends a compromise report that an earlier start could not deliver. */
    suspend fun retryPendingCompromise() {
        val compromised = wipeGuard.pendingCompromisedDeviceId() ?: return
        val current = identity.existingDeviceId() ?: return
        if (compromised == current) return
        runCatching { api.deviceCompromised(DeviceCompromisedRequest(compromised, current)) }
            .onSuccess { wipeGuard.clearPendingCompromise() }
    }

    fun continueAsNewDevice() = work("Не удалось зарегистрировать новое устройство", busy = true) {
        // History from before this device joined stays hidden.
        wipeGuard.markNewDeviceBoundary()
        registerCurrentDevice()
        enterHome()
    }

    fun cancelNewDeviceLogin() {
        endSessionWork()
        work("Соединение прервано", busy = true) {
            logoutRequest()
            store.clear()
            _state.value = UiState(sessionRestoreComplete = true)
        }
    }

    fun revokePendingDevice(deviceId: String) = work("Не удалось отозвать устройство", busy = true) {
        deviceSecurity.revokeOwnDevice(deviceId)
        _state.update { s -> s.copy(pendingExistingDevices = s.pendingExistingDevices.filterNot { it.device_id == deviceId }) }
    }

    fun logout() {
        endSessionWork()
        work("Не удалось удалить локальную базу", busy = true) {
            // The server is told first; an unreachable server must not keep the local wipe from running.
            logoutRequest()
            ExplicitLogoutRecovery.begin(app)
            logoutCleanup().getOrThrow()
            previews.clear()
            restoreStarted = false
            _state.value = UiState(sessionRestoreComplete = true)
        }
    }

    /** Stops the realtime socket and every call still running, so none writes into the state that follows. */
    internal fun endSessionWork() {
        realtime?.close()
        realtime = null
        viewModelScope.coroutineContext.cancelChildren()
    }

    fun clearError() = _state.update { it.copy(error = null) }

    // --- navigation ---

    fun openSettings() = _state.update { it.copy(screen = Screen.SETTINGS, error = null) }

    fun goBack() = _state.update {
        when (it.screen) {
            Screen.ADMIN, Screen.DEVICES -> it.copy(screen = Screen.SETTINGS, error = null)
            Screen.CHAT -> it.copy(
                screen = Screen.HOME, activeConversation = null, messages = emptyList(), safetyNumber = null,
                identityChanged = false, e2eeReady = false, revealedMessageId = null, error = null,
            )
            else -> it.copy(screen = Screen.HOME, error = null)
        }
    }

    // --- chats (bodies in AppViewModelChats.kt) ---

    fun refreshConversations() {
        work("Соединение прервано") { loadConversations() }
    }

    fun openChat(conversation: Conversation) = openConversation(conversation)

    suspend fun ingestPendingConversation(conversationId: String) {
        fetchConversationList().firstOrNull { it.id == conversationId }?.let { ingestConversation(it) }
    }

    suspend fun fetchSecurityNotices() = loadSecurityNotices()

    override fun onCleared() {
        realtime?.close()
    }
}
