/*
 * AppViewModel's device and administration members: own devices, the Master PIN that opens
 * administration, the PIN-protected Admin Key (owner and appointed admins), the owner-key check,
 * invitations, server and member policy and device replacement (each mutation signed with the
 * Master PIN through AdminPinMutationClient), and the owner's 12-word recovery phrase.
 */
package app.solsano.messenger.ui

import androidx.lifecycle.viewModelScope
import app.solsano.messenger.data.AdminKeyEnrollRequest
import app.solsano.messenger.data.AdminMemberInfo
import app.solsano.messenger.data.AuthV2InvitationCreateRequest
import app.solsano.messenger.data.AuthV2ReplacementDelegateRequest
import app.solsano.messenger.data.OwnerPhraseReplacementContextRequest
import app.solsano.messenger.data.OwnerPhraseReplacementContextResponse
import app.solsano.messenger.data.OwnerPhraseStatusResponse
import app.solsano.messenger.security.AdminPinKeyVault
import app.solsano.messenger.security.AdminPinMutationClient
import app.solsano.messenger.security.AdminProofProtocol
import app.solsano.messenger.security.AppLockManager
import app.solsano.messenger.security.OwnerPhraseEnrollmentClient
import app.solsano.messenger.security.OwnerPhraseProofSigner
import app.solsano.messenger.security.OwnerPhraseWordlist
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import retrofit2.HttpException
import java.io.IOException
import java.security.GeneralSecurityException
import java.security.MessageDigest

/** The Admin Key is held per signed-in account. */
private val AppViewModel.adminScope: String get() = _state.value.address

// --- own devices ---

fun AppViewModel.openDevices() {
    // The screen switches before the load starts, so the devices screen opens at once and fills in
    // when the list arrives. This call does not set busy, and a failed load only sets the error
    // text.
    _state.update { it.copy(screen = Screen.DEVICES, error = null) }
    work("Не удалось загрузить устройства") { loadOwnDevices() }
}

internal suspend fun AppViewModel.loadOwnDevices() {
    // ownDevices answers with a pair and only its second part, the device list, is kept.
    // currentDeviceId is refreshed in the same update, so the screen can mark this phone in the
    // list it shows.
    val devices = deviceSecurity.ownDevices(_state.value.address).second
    _state.update { it.copy(ownDevices = devices, currentDeviceId = deviceSecurity.currentDeviceId()) }
}

fun AppViewModel.revokeOwnDevice(deviceId: String) = work("Не удалось отозвать устройство", busy = true) {
    // If the revoke throws, the reload below is skipped and work shows the refusal text. On
    // success the list is reread from the server rather than edited locally.
    deviceSecurity.revokeOwnDevice(deviceId)
    loadOwnDevices()
}

// --- administration ---

fun AppViewModel.openAdmin() {
    // Same order as openDevices: show the admin screen first, then load the dashboard without
    // busy.
    _state.update { it.copy(screen = Screen.ADMIN, error = null) }
    work("Не удалось загрузить администрацию") { loadDashboard() }
}

/**
 * Replaces adminDashboard whole. It is also the default `after` step of adminMutation, so each
 * confirmed mutation ends with a fresh dashboard.
 */
private suspend fun AppViewModel.loadDashboard() = _state.update { it.copy(adminDashboard = api.adminDashboard()) }

/** Checks the separate Master PIN (AppLockManager counts misses) and opens administration. */
fun AppViewModel.authorizeMaster(masterPin: String, onResult: (Boolean, String?) -> Unit) {
    viewModelScope.launch(Dispatchers.IO) {
        // Any exception from the PIN check counts as a refusal, the same as a wrong PIN.
        val authorized = runCatching { AppLockManager(app).authorizeMasterForAdmin(masterPin) }.getOrDefault(false)
        if (authorized) openAdmin()
        // onResult runs on the main thread after openAdmin has already queued its dashboard load.
        onMain { onResult(authorized, if (authorized) null else "Неверный Master PIN") }
    }
}

/**
 * Lowercase hex of the SHA-256 of the text's UTF-8 bytes: 32 digest bytes give 64 characters.
 * "%02x" keeps the leading zero (a byte of 10 becomes "0a") and prints a negative byte unsigned
 * (-1 becomes "ff"). The result is compared with the server's key_fingerprint_sha256.
 */
private fun sha256Hex(text: String) =
    MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

/**
 * Asks the server whether this account's Admin Key is in place: the owner through the owner-key
 * status and OwnerKeyAccessPolicy, an appointed admin through its dashboard entry and
 * AdminAccessPolicy. A blocked state shows its explanation as the error.
 */
fun AppViewModel.checkOwnerAdminEnrollment() = work("Не удалось проверить Admin Key. Администрация временно заблокирована") {
    // A null public key means this device holds no Admin Key for the signed-in address.
    val localKey = AdminPinKeyVault(app).publicKey(adminScope)
    if (_state.value.role == "owner") {
        val status = api.ownerKeyStatus()
        // A match needs all three: a local key, the server saying the key belongs to this device,
        // and the server fingerprint equal to the hash of the local public key.
        val matches = localKey != null && status.key_device_matches && status.key_fingerprint_sha256 == sha256Hex(localKey)
        val decision = OwnerKeyAccessPolicy.decide(status.action, matches)
        // adminMigrationComplete is true only when needsSetup is exactly false. The error is
        // overwritten with the decision's message, so an earlier error does not stay on screen.
        _state.update {
            it.copy(
                ownerKeyNeedsSetup = decision.needsSetup, ownerKeyAction = decision.action,
                adminMigrationComplete = decision.needsSetup == false, error = decision.message,
            )
        }
    } else {
        // The admin finds its own entry by ownUserId. Entries with a null user_id are skipped, so
        // a missing ownUserId cannot match them. If no entry matches, admin_key_active reaches the
        // policy as null.
        val me = api.adminDashboard().members.firstOrNull { it.user_id != null && it.user_id == _state.value.ownUserId }
        val needsSetup = AdminAccessPolicy.needsEnrollment(me?.admin_key_active, localKey != null)
        _state.update { it.copy(ownerKeyNeedsSetup = needsSetup, adminMigrationComplete = needsSetup == false) }
    }
}

/**
 * Turns the exception message that validateMaster throws into user text. An unknown code or a null
 * message gives the generic refusal.
 */
private fun masterPinRefusal(code: String?) = when (code) {
    "master_pin_too_short" -> "Master PIN должен содержать минимум 6 цифр"
    "normal_pin_not_configured" -> "Сначала настройте обычный PIN"
    "duress_pin_not_configured" -> "Сначала настройте аварийный PIN"
    "master_pin_matches_normal" -> "Master PIN должен отличаться от обычного PIN"
    "master_pin_matches_duress" -> "Master PIN должен отличаться от аварийного PIN"
    else -> "Недопустимый Master PIN"
}

/** Hands [block] a copy of [pin] and wipes the copy afterwards. */
private inline fun <T> withPinCopy(pin: CharArray, block: (CharArray) -> T): T {
    // Each call gets its own copy, so a callee that wipes its argument still leaves [pin] intact
    // for the next call. The copy is zeroed even when the block throws.
    val copy = pin.copyOf()
    try {
        return block(copy)
    } finally {
        copy.fill('\u0000')
    }
}

/** Creates the PIN-protected Owner Key, enrolls (or rebinds) it, then keeps the Master PIN. */
fun AppViewModel.activateOwnerAdmin(password: String, masterPin: String, onResult: (Boolean, String) -> Unit) =
    activateAdminKey(true, password, masterPin, onResult)

/** Creates the PIN-protected Admin Key of an appointed admin, enrolls it, then keeps the Master PIN. */
fun AppViewModel.activateAppointedAdmin(password: String, masterPin: String, onResult: (Boolean, String) -> Unit) =
    activateAdminKey(false, password, masterPin, onResult)

private fun AppViewModel.activateAdminKey(owner: Boolean, password: String, masterPin: String, onResult: (Boolean, String) -> Unit) {
    viewModelScope.launch(Dispatchers.IO) {
        _state.update { it.copy(loading = true, error = null) }
        // The caller's String cannot be wiped, but this array copy is zeroed in the finally below.
        val pin = masterPin.toCharArray()
        val failure = try {
            val lock = AppLockManager(app)
            try {
                // The PIN rules are checked before any server call, so a refused PIN never fetches
                // a challenge or creates a key.
                lock.validateMaster(masterPin)
            } catch (e: RuntimeException) {
                throw AppViewModel.UserMessage(masterPinRefusal(e.message))
            }
            // Rebinding happens only for the owner, and only when checkOwnerAdminEnrollment last
            // left the action at "REBIND_READY".
            val rebind = owner && _state.value.ownerKeyAction == "REBIND_READY"
            // The path goes into the signed payload. The three if-chains on this line, the nonce
            // line and the request line must choose the same branch, so the signature matches the
            // endpoint that receives it.
            val path = if (!owner) "/api/v2/admin/key/enroll" else if (rebind) "/api/v2/owner/key/rebind" else "/api/v2/owner/key/enroll"
            val nonce = (if (!owner) api.adminKeyEnrollChallenge() else if (rebind) api.ownerKeyRebindChallenge() else api.ownerKeyEnrollChallenge()).nonce
            val vault = AdminPinKeyVault(app)
            // enroll creates the key under the account's scope. The enrollment payload is then
            // signed with that new key, which shows the server that this device holds it.
            val publicKey = withPinCopy(pin) { vault.enroll(adminScope, it) }
            val signature = withPinCopy(pin) { vault.sign(adminScope, it, AdminProofProtocol.enrollmentPayload(nonce, publicKey, path)) }
            val request = AdminKeyEnrollRequest(password, publicKey, nonce, signature)
            if (!owner) api.adminKeyEnroll(request) else if (rebind) api.ownerKeyRebind(request) else api.ownerKeyEnroll(request)
            // Stored only once the server holds the key, so a refused activation leaves no Master PIN behind.
            lock.configureMaster(masterPin)
            _state.update {
                // Only the owner's action moves to "READY". An appointed admin keeps whatever
                // action was there.
                it.copy(ownerKeyNeedsSetup = false, ownerKeyAction = if (owner) "READY" else it.ownerKeyAction, adminMigrationComplete = true)
            }
            // A null failure means success.
            null
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // A 4xx answer means the server refused the role, password or proof. A UserMessage
            // from the PIN check reaches errorText, which returns its own text.
            if (e is HttpException && e.code() in 400..499) {
                if (owner) "Проверьте роль владельца, пароль аккаунта и Master PIN" else "Проверьте роль, пароль аккаунта и Master PIN"
            } else {
                errorText(e, "Сервер отклонил активацию")
            }
        } finally {
            pin.fill('\u0000')
            _state.update { it.copy(loading = false) }
        }
        // On success the text passed to onResult is empty.
        onMain { onResult(failure == null, failure.orEmpty()) }
    }
}

/**
 * Holds a PIN-signed admin mutation until the Master PIN is given: UiState.pendingAdminActionTitle
 * names it, confirmPendingAdminAction runs it, cancelPendingAdminAction drops it. [refusal] is
 * shown when the mutation's own field rules refuse the values.
 */
private fun AppViewModel.adminMutation(
    title: String,
    action: AdminPinMutationClient.Action,
    fields: Map<String, Any?>,
    refusal: String = "Недостаточно прав",
    after: suspend (AdminPinMutationClient.ReplacementQr?) -> Unit = { loadDashboard() },
) {
    // Only one mutation can wait at a time: a new call replaces one that was not confirmed.
    pendingAdminAction = { pin ->
        val result = try {
            // The client signs the action with the Master PIN under the account's scope. The QR it
            // may return goes to `after`.
            AdminPinMutationClient(app).execute(action, fields, adminScope, pin)
        } catch (e: IllegalArgumentException) {
            // An IllegalArgumentException is the mutation's own field check, shown as [refusal].
            throw AppViewModel.UserMessage(refusal)
        } catch (e: SecurityException) {
            throw AppViewModel.UserMessage(
                when {
                    // SecurityException messages are matched by text: a server rejection means
                    // missing rights, a missing enrollment means the Admin Key step is needed, and
                    // anything else is treated as a wrong PIN.
                    e.message?.startsWith("Admin request rejected") == true -> "Недостаточно прав"
                    e.message?.contains("not enrolled") == true ->
                        "Административное действие временно недоступно: требуется подтверждение Admin Key и подписанный запрос"
                    else -> "Неверный Master PIN"
                }
            )
        } catch (e: GeneralSecurityException) {
            throw AppViewModel.UserMessage("Неверный Master PIN")
        }
        after(result)
    }
    // Setting the title makes the screen ask for the Master PIN.
    _state.update { it.copy(pendingAdminActionTitle = title, error = null) }
}

fun AppViewModel.confirmPendingAdminAction(masterPin: String) {
    // The action is taken and cleared before it runs, so a second confirm cannot run it twice.
    // After a failure the user has to start the action again.
    val action = pendingAdminAction ?: return
    pendingAdminAction = null
    _state.update { it.copy(pendingAdminActionTitle = null) }
    // A UserMessage from the mutation shows its own text. Other failures go through errorText.
    work("Не удалось подтвердить Admin Key", busy = true) { action(masterPin.toCharArray()) }
}

fun AppViewModel.cancelPendingAdminAction() {
    // Drops the action without running it and hides the PIN prompt.
    pendingAdminAction = null
    _state.update { it.copy(pendingAdminActionTitle = null) }
}

/**
 * The refusal text states the range that the client's field check enforces for offline hours.
 */
fun AppViewModel.saveAdminPolicy(visibilityMode: String, offlineAccessHours: Int) = adminMutation(
    "Режим сервера", AdminPinMutationClient.Action.POLICY,
    mapOf("visibility_mode" to visibilityMode, "offline_access_hours" to offlineAccessHours),
    refusal = "Офлайн-лимит: от 0 до 720 часов",
)

/**
 * The map keys are the field names that AdminPinMutationClient signs and sends for this action.
 */
fun AppViewModel.saveMemberPolicy(member: AdminMemberInfo, externalOutbound: Boolean, externalInbound: Boolean) = adminMutation(
    "Полномочия", AdminPinMutationClient.Action.MEMBER_POLICY,
    mapOf("username" to member.username, "external_outbound" to externalOutbound, "external_inbound" to externalInbound),
)

fun AppViewModel.promoteAdmin(username: String) =
    adminMutation("Назначить администратора", AdminPinMutationClient.Action.PROMOTE, mapOf("username" to username))

fun AppViewModel.demoteAdmin(username: String) =
    adminMutation("Снять права администратора", AdminPinMutationClient.Action.DEMOTE, mapOf("username" to username))

fun AppViewModel.removeMember(username: String) =
    adminMutation("Удалить участника", AdminPinMutationClient.Action.REMOVE, mapOf("username" to username))

fun AppViewModel.revokeMemberDevice(username: String) =
    adminMutation("Отозвать это устройство", AdminPinMutationClient.Action.REVOKE, mapOf("username" to username))

/** Issues a one-time device-replacement QR for the member; it shows as UiState.replacementToken. */
fun AppViewModel.createDeviceReplacement(username: String) = adminMutation(
    "Заменить устройство", AdminPinMutationClient.Action.DEVICE_REPLACE, mapOf("username" to username),
) { qr ->
    _state.update { it.copy(replacementToken = qr?.token, replacementExpiresAt = qr?.expiresAt, replacementUsername = username) }
}

/** Closes the replacement QR; the one-time code is not shown again. */
fun AppViewModel.dismissReplacement() = _state.update { it.copy(replacementToken = null, replacementExpiresAt = null) }

/**
 * This call is not held for the Master PIN: it goes straight to the server and then reloads the
 * dashboard.
 */
fun AppViewModel.setReplacementDelegate(username: String, enabled: Boolean) = work("Недостаточно прав", busy = true) {
    api.authV2SetReplacementDelegate(AuthV2ReplacementDelegateRequest(username, enabled))
    loadDashboard()
}

fun AppViewModel.createInvitation() = work("Не удалось создать приглашение", busy = true) {
    val invitation = api.authV2CreateInvitation(AuthV2InvitationCreateRequest())
    // The token and its expiry stay in the state for the invitation screen.
    _state.update { it.copy(inviteToken = invitation.token, inviteExpiresAt = invitation.expires_at) }
}

// --- owner recovery phrase ---

fun AppViewModel.ownerPhraseStatus(onResult: (OwnerPhraseStatusResponse?, String?) -> Unit) {
    viewModelScope.launch(Dispatchers.IO) {
        val status = runCatching { api.ownerPhraseStatus() }
        // The callback gets either the status or an error text, never both. Unrecognised failures
        // read as missing rights.
        onMain { onResult(status.getOrNull(), status.exceptionOrNull()?.let { errorText(it, "Недостаточно прав") }) }
    }
}

/** Asks the server whether the Engine has authorized this owner-device replacement token. */
fun AppViewModel.ownerReplacementContext(token: String, onResult: (OwnerPhraseReplacementContextResponse?, String?) -> Unit) {
    viewModelScope.launch(Dispatchers.IO) {
        // The token is trimmed, as on the redeem path, so pasted whitespace does not change the
        // lookup.
        val context = runCatching { api.ownerPhraseReplacementContext(OwnerPhraseReplacementContextRequest(token.trim())) }
        onMain {
            onResult(context.getOrNull(), context.exceptionOrNull()?.let {
                errorText(it, "Для замены устройства Owner нужен код из Solsano Engine и действующий пароль")
            })
        }
    }
}

/** Registers the public key derived from the 12 words, signed with the Master PIN. */
fun AppViewModel.enrollOwnerPhrase(phrase: String, masterPin: CharArray, onResult: (Boolean, String?) -> Unit) {
    viewModelScope.launch(Dispatchers.IO) {
        // loading is set without clearing the previous error.
        _state.update { it.copy(loading = true) }
        val failure = try {
            val state = _state.value
            // The recovery key depends on the phrase, the wordlist and this account's server and
            // user ids, so the same words give a different key on another account.
            val publicKey = OwnerPhraseProofSigner.recoveryPublicKey(
                phrase, OwnerPhraseWordlist.load(app), state.ownServerId.orEmpty(), state.ownUserId.orEmpty(),
            )
            OwnerPhraseEnrollmentClient(app).enroll(publicKey, adminScope, masterPin)
            null
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            when {
                // This check must come before the generic prefix check. A conflict message can
                // also start with that prefix, and would then be shown as a role or password
                // failure.
                e.message?.contains("HTTP 409") == true ->
                    "Секретная фраза уже зарегистрирована на сервере. Её нельзя просмотреть или восстановить заново."
                e.message?.startsWith("Owner Phrase enrollment HTTP") == true -> "Проверьте роль владельца, пароль аккаунта и Master PIN"
                e is SecurityException || e is GeneralSecurityException -> "Неверный Master PIN"
                e is IOException -> "Нет соединения с сервером"
                else -> "Проверьте роль владельца, пароль аккаунта и Master PIN"
            }
        } finally {
            // The caller's array is wiped here on both success and failure, so the caller must not
            // reuse it.
            masterPin.fill('\u0000')
            _state.update { it.copy(loading = false) }
        }
        onMain { onResult(failure == null, failure) }
    }
}
