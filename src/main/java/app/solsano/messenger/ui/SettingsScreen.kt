/*
 * The settings screen with its panes (main list, appearance, language, security) and the dialogs
 * its rows open (notifications, High Security help, Master PIN, admin activation, owner recovery
 * phrase, update, logout), and the screen of the account's own devices. Rows are the Settings*
 * items; the pane shown is screen-local state, so Back leaves a pane first and
 * the screen only from the main list.
 */
package app.solsano.messenger.ui

import android.app.Activity
import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.selection.selectable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import app.solsano.messenger.security.AppLockManager
import app.solsano.messenger.security.DeviceRiskScanner
import app.solsano.messenger.security.SmartLockPolicy
import app.solsano.messenger.security.SmartLockSettings
import app.solsano.messenger.ui.theme.AppearanceMode
import app.solsano.messenger.ui.theme.AppearancePreferences
import app.solsano.messenger.update.AppUpdateManager
import app.solsano.messenger.update.UpdateInfo
import kotlinx.coroutines.launch

/**
 * Which pane the settings screen shows; only MAIN hands its back arrow to vm.goBack, while
 * APPEARANCE, LANGUAGE and SECURITY send it back to MAIN.
 */
enum class SettingsPane { MAIN, APPEARANCE, LANGUAGE, SECURITY }

/**
 * Builds the whole settings screen from remembered local state: the pane picks the list content,
 * and each show flag gates one dialog drawn after the list. Rows receive these MutableState
 * holders and the dialogs reset them. Because everything uses remember rather than
 * rememberSaveable, the pane, the flags and admin authorization last only while this composable
 * stays in composition.
 */
@Composable
internal fun SettingsScreen(vm: AppViewModel, state: UiState, lock: AppLockManager) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Every fresh entry into composition starts on MAIN, so returning to settings never reopens a
    // sub-pane.
    val pane = remember { mutableStateOf(SettingsPane.MAIN) }
    // Read from storage once; after that it is written only after a save succeeds in the SECURITY
    // pane, so the selected radio button follows what was stored.
    val smartLockPolicy = remember { mutableStateOf(SmartLockSettings(context).current()) }
    // The global High Security flag lives in the file that logout clears with the other settings.
    val securityPrefs = remember { context.getSharedPreferences("solsano_security", Context.MODE_PRIVATE) }
    // Read once on first composition; a change to this preference file made elsewhere shows up
    // only after the screen re-enters composition.
    val highSecurityEnabled = remember { mutableStateOf(securityPrefs.getBoolean("high_security", false)) }
    // Each of these show flags gates exactly one AlertDialog below; the rows or buttons that
    // receive the holder decide when to raise or drop it.
    val showHighSecurityHelp = remember { mutableStateOf(false) }
    val showNotificationsInfo = remember { mutableStateOf(false) }
    val showLogoutConfirm = remember { mutableStateOf(false) }
    val showOwnerPhrase = remember { mutableStateOf(false) }
    val showAdminActivation = remember { mutableStateOf(false) }
    val showMasterAuthorize = remember { mutableStateOf(false) }
    // Shared by the Master PIN field, the confirm button and the dismiss button of the same
    // dialog; the dismiss request clears both so a reopened dialog starts empty and without the
    // old error.
    val typedMaster = remember { mutableStateOf("") }
    val masterError = remember { mutableStateOf<String?>(null) }
    // Set only from the Master PIN dialog's success callback and kept only while the screen stays
    // composed, so leaving and returning to settings asks for the Master PIN again before
    // AdministrationItem is shown.
    var adminAuthorized by remember { mutableStateOf(false) }
    // Holds the message of a failed language or lock-policy save and takes priority over
    // state.error; a later successful choice writes null here because exceptionOrNull returns null
    // on success.
    var paneError by remember { mutableStateOf<String?>(null) }
    // One update manager per composition, shared by the check lambda and the install button.
    val updater = remember { AppUpdateManager(context) }
    // Status text for the updates row, moving from the prompt to "checking" and then to one of the
    // three results set in checkUpdate.
    var updateStatus by remember { mutableStateOf("Нажмите, чтобы проверить") }
    // A non-null value opens the update dialog; checkUpdate sets it to null when no newer version
    // exists, and "Later" clears it.
    var updateInfo by remember { mutableStateOf<UpdateInfo?>(null) }
    // Both holders are shared with installUpdate and the helpers below; while installing is true,
    // both dialog buttons are disabled and dismissal is ignored.
    val updateMessage = remember { mutableStateOf("") }
    val updateInstalling = remember { mutableStateOf(false) }
    // Only the owner and admin roles see the organization section and trigger the enrollment
    // check.
    val adminRole = state.role == "owner" || state.role == "admin"

    // Keyed only on adminRole, so it runs on entry and again when the role turns admin. It asks
    // the view model to check only while both the setup flag and the server action are still
    // unknown, which avoids repeating a check whose answer is already in state.
    LaunchedEffect(adminRole) {
        if (adminRole && state.ownerKeyNeedsSetup == null && state.ownerKeyAction == null) vm.checkOwnerAdminEnrollment()
    }
    // The trailing Unit makes the lambda's type () -> Unit instead of () -> Job, which is the
    // shape passed to UpdatesItem.
    val checkUpdate = {
        scope.launch {
            updateStatus = "Проверка обновлений..."
            // Any exception from the check lands in onFailure, which replaces the status text and
            // leaves updateInfo as it was.
            runCatching { updater.checkForUpdate() }
                .onSuccess { info ->
                    updateStatus = if (info == null) "Установлена последняя версия" else "Доступна версия ${info.versionName}"
                    updateInfo = info
                    // Clears a message left by an earlier install attempt so the freshly opened
                    // dialog does not show stale text.
                    updateMessage.value = ""
                }
                .onFailure { updateStatus = "Не удалось проверить обновления" }
        }
        Unit
    }

    // Top bar above the scrolling list; both switch on the same pane value, so title and content
    // always match.
    Column(Modifier.fillMaxSize()) {
        when (pane.value) {
            // MAIN's back arrow leaves the screen through the view model; each other branch
            // returns to MAIN instead.
            SettingsPane.MAIN -> ScreenTopBar("Настройки", "Личные и организационные параметры", vm::goBack)
            SettingsPane.APPEARANCE -> ScreenTopBar("Внешний вид", "Оформление только этого устройства") { pane.value = SettingsPane.MAIN }
            SettingsPane.LANGUAGE -> ScreenTopBar("Язык интерфейса", null) { pane.value = SettingsPane.MAIN }
            SettingsPane.SECURITY -> ScreenTopBar("Безопасность", "Защита сообщений и блокировка") { pane.value = SettingsPane.MAIN }
        }
        LazyColumn(
            Modifier.fillMaxSize(),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // The list content is rebuilt from scratch for the current pane on each recomposition.
            when (pane.value) {
                SettingsPane.MAIN -> {
                    item { SolsanoSectionLabel("Приложение") }
                    item { SettingsScreenAppearanceItem(pane).Item(this) }
                    item { SettingsScreenLanguageItem(pane).Item(this) }
                    // The security row gets the current lock policy for display and the pane
                    // holder so it can open SECURITY.
                    item { SettingsSecurityItem(smartLockPolicy, pane)(this) }
                    item { SettingsNotificationsItem(showNotificationsInfo)(this) }
                    item { SettingsDevicesItem(vm)(this) }
                    // Organization section, visible only to owner or admin.
                    if (adminRole) {
                        item(content = OrganizationSectionHeading.content)
                        // The first matching branch wins. For example, ownerKeyNeedsSetup = false
                        // with a Master PIN present and adminAuthorized = false falls through to
                        // MasterAuthorizeItem. A true value means activation is needed; null means
                        // the server check is still pending, so the heading reflects
                        // ownerKeyAction.
                        when {
                            state.ownerKeyNeedsSetup == true -> item { with(AdminActivationItem(state, showAdminActivation)) { invoke() } }
                            state.ownerKeyNeedsSetup == null -> item { SettingsAdminItem(adminCheckHeading(state.ownerKeyAction), vm)(this) }
                            // Without a local Master PIN there is nothing to authorize against, so
                            // this branch comes before both authorization branches; hasMasterPin
                            // is queried on each recomposition.
                            !lock.hasMasterPin() -> item { with(RestoreAccessItem(vm)) { invoke() } }
                            adminAuthorized -> item { with(AdministrationItem(vm)) { invoke() } }
                            else -> item { with(MasterAuthorizeItem(showMasterAuthorize)) { invoke() } }
                        }
                        // Shown to the owner in addition to whichever organization row the when
                        // above picked.
                        if (state.role == "owner") item { with(OwnerRecoveryPhraseItem(showOwnerPhrase)) { invoke() } }
                    }
                    item(content = AboutSectionHeading.content)
                    item { with(UpdatesItem(updateStatus, checkUpdate)) { invoke() } }
                    item { with(LogoutItem(showLogoutConfirm)) { invoke() } }
                }
                SettingsPane.APPEARANCE -> {
                    item(content = ThemeSectionHeading.content)
                    // One radio row per appearance mode; selection compares against
                    // AppearancePreferences.selected, and a tap stores the mode through
                    // AppearancePreferences.update.
                    items(AppearanceMode.entries) { mode ->
                        ChoiceRow(mode.label, null, AppearancePreferences.selected == mode) {
                            AppearancePreferences.update(context, mode)
                        }
                    }
                    item(content = ThemeScopeNote.content)
                }
                SettingsPane.LANGUAGE -> {
                    item(content = LanguageSectionHeading.content)
                    // A failed save leaves its exception message in paneError, which may itself be
                    // null if the exception has none; a successful save clears it.
                    items(UiLanguage.entries) { language ->
                        ChoiceRow(language.visibleName, null, UiLanguagePrefs.override.value == language) {
                            paneError = runCatching { UiLanguagePrefs.save(context, language) }.exceptionOrNull()?.message
                        }
                    }
                    item(content = LanguageDefaultNote.content)
                    item(content = LanguageScopeNote.content)
                }
                SettingsPane.SECURITY -> {
                    item(content = AutoLockSectionHeading.content)
                    item {
                        SolsanoText(
                            "Переписка скрывается при переключении приложений сразу. Время ниже определяет, когда нужен PIN.",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    // The when over policies names all three entries with no else branch, so
                    // adding a SmartLockPolicy entry stops compilation until it gets a purpose
                    // text here.
                    items(SmartLockPolicy.entries) { policy ->
                        val purpose = when (policy) {
                            SmartLockPolicy.BALANCED -> "Повседневное использование"
                            SmartLockPolicy.HIGH -> "Усиленная защита"
                            SmartLockPolicy.MAXIMUM -> "Мгновенная блокировка"
                        }
                        ChoiceRow("${policy.title} — ${policy.seconds} сек.", purpose, smartLockPolicy.value == policy) {
                            // Saving comes before the state write: if save throws, smartLockPolicy
                            // keeps the old value, the radio selection does not move, and the
                            // message goes to paneError.
                            paneError = runCatching {
                                SmartLockSettings(context).save(policy)
                                smartLockPolicy.value = policy
                            }.exceptionOrNull()?.message
                        }
                    }
                    item {
                        SolsanoText(
                            "Выключение экрана и ручная блокировка всегда требуют PIN немедленно.",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    item { SolsanoSectionLabel("Защита переписки", Modifier.padding(top = 10.dp)) }
                    // Receives the preference file and the enabled holder together with the
                    // help-dialog flag it can raise.
                    item { SettingsScreenHighSecurityItem(securityPrefs, vm, showHighSecurityHelp, highSecurityEnabled).Item(this) }
                    // Local device check card; it scans when it first appears and on each "check
                    // again".
                    item { DeviceRiskCard() }
                }
            }
            (paneError ?: state.error)?.let { message -> item { SettingsErrorMessage(message)(this) } }
        }
    }

    // The dialogs sit outside the Column, so each one overlays whichever pane is showing.
    if (showNotificationsInfo.value) {
        AlertDialog(
            onDismissRequest = { showNotificationsInfo.value = false },
            title = { SolsanoText("Уведомления Solsano") },
            text = { SolsanoText("Уведомления не раскрывают текст сообщений. Разрешения и звук можно изменить в настройках Android.") },
            confirmButton = { SettingsNotificationSettingsButton(context, showNotificationsInfo).Content() },
            dismissButton = { SettingsNotificationsInfoDismissButton(showNotificationsInfo).Content() },
        )
    }
    if (showHighSecurityHelp.value) {
        AlertDialog(
            onDismissRequest = { showHighSecurityHelp.value = false },
            title = { SolsanoText("Повышенная безопасность") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    SolsanoText("В чатах сообщения закрыты замками и раскрываются по одному на 10 секунд.")
                    SolsanoText("High Security — отдельная функция скрытия сообщений, не режим Smart Lock.")
                }
            },
            confirmButton = { SettingsHighSecurityHelpButton(showHighSecurityHelp).Content() },
        )
    }
    // On success the button callback marks admin as authorized for this composition and opens
    // administration through the view model.
    if (showMasterAuthorize.value) {
        AlertDialog(
            onDismissRequest = { showMasterAuthorize.value = false; typedMaster.value = ""; masterError.value = null },
            title = { SolsanoText("Введите Master PIN Solsano") },
            text = { SettingsMasterPasswordField(typedMaster, masterError).Content() },
            confirmButton = {
                AdminActivationButton(
                    lock = lock,
                    onAdminActivated = {
                        adminAuthorized = true
                        vm.openAdmin()
                    },
                    typedMaster = typedMaster,
                    showMasterAuthorize = showMasterAuthorize,
                    masterError = masterError,
                )()
            },
            dismissButton = { SettingsMasterAuthorizeButton(showMasterAuthorize, typedMaster, masterError).Content() },
        )
    }
    // Activation dialog for the case where the server reported ownerKeyNeedsSetup = true.
    if (showAdminActivation.value) AdminActivationDialog(vm, state, showAdminActivation)
    // The phrase dialog closes itself through this lambda, which drops the flag.
    if (showOwnerPhrase.value) OwnerPhraseEnrollmentDialog(state, vm) { showOwnerPhrase.value = false }
    // Shown while updateInfo is non-null; while an install runs, onDismissRequest does nothing, so
    // the dialog cannot be closed mid-install.
    updateInfo?.let { info ->
        AlertDialog(
            onDismissRequest = { if (!updateInstalling.value) updateInfo = null },
            title = { SolsanoText("Обновление Solsano") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    SolsanoText("Доступна версия ${info.versionName}", fontWeight = FontWeight.SemiBold)
                    info.notes?.let { SolsanoText(it) }
                    SolsanoText("APK будет загружен только с solsano.app и проверен по SHA-256 и подписи Solsano перед установкой.", style = MaterialTheme.typography.bodySmall)
                    if (updateMessage.value.isNotEmpty()) SolsanoText(updateMessage.value, color = MaterialTheme.colorScheme.primary)
                }
            },
            confirmButton = {
                Button(
                    onClick = {
                        setUpdateInstalling(updateInstalling, true)
                        scope.launch {
                            // The Activity cast happens inside runCatching, so a failed cast is
                            // handled like any other install failure. This block resets the
                            // installing flag only on failure, which re-enables the buttons for
                            // another attempt.
                            runCatching { installUpdate(updater, context as Activity, info, updateMessage, updateInstalling) }
                                .onFailure {
                                    // Falls back to fixed text when the exception carries no
                                    // message.
                                    setUpdateMessage(updateMessage, it.message ?: "Не удалось проверить обновления")
                                    setUpdateInstalling(updateInstalling, false)
                                }
                        }
                    },
                    enabled = !isUpdateInstalling(updateInstalling),
                ) { InstallButtonLabel(updateInstalling) }
            },
            dismissButton = {
                TextButton(onClick = { updateInfo = null }, enabled = !isUpdateInstalling(updateInstalling)) { SolsanoText("Позже") }
            },
        )
    }
    // Logout confirmation; the confirm and cancel buttons both receive the same flag.
    if (showLogoutConfirm.value) {
        AlertDialog(
            onDismissRequest = { showLogoutConfirm.value = false },
            title = { SolsanoText("Выйти из аккаунта?") },
            text = { SolsanoText("При выходе вы потеряете все локальные данные Solsano, сообщения и ключи. При следующем входе ваш аккаунт будет чистым.") },
            confirmButton = { SettingsLogoutButton(vm, showLogoutConfirm)() },
            dismissButton = { SettingsCancelButton(showLogoutConfirm)() },
        )
    }
}

/**
 * Sets the line shown in the update dialog; an empty string hides that line.
 */
internal fun setUpdateMessage(updateMessage: MutableState<String>, message: String) {
    updateMessage.value = message
}

/**
 * Setting true disables Install and Later and makes the update dialog ignore dismissal until it is
 * set false again.
 */
internal fun setUpdateInstalling(updateInstalling: MutableState<Boolean>, installing: Boolean) {
    updateInstalling.value = installing
}

/**
 * Read by the update dialog buttons to decide whether they are enabled.
 */
internal fun isUpdateInstalling(updateInstalling: MutableState<Boolean>): Boolean = updateInstalling.value

/** Heading of the organization row while the server has not confirmed the Owner Key. */
private fun adminCheckHeading(action: String?): String = when (action) {
    "PROVIDER_APPROVAL_REQUIRED" -> "Ожидается подтверждение устройства"
    "REBIND_APPROVAL_REQUIRED", "REBIND_APPROVAL_EXPIRED" -> "Требуется новое разрешение Owner Key"
    "LOCAL_KEY_MISMATCH" -> "Несовпадение Admin Key"
    else -> "Проверка администрирования"
}

/**
 * Account password and a new Master PIN, twice; the owner activates through the Owner Key, an
 * appointed administrator through its own Admin Key.
 */
@Composable
private fun AdminActivationDialog(vm: AppViewModel, state: UiState, show: MutableState<Boolean>) {
    // The activation call is picked by role: the owner goes through the owner path, anyone else
    // through the appointed-admin path. Keying remember on vm and role swaps the choice if either
    // changes. The call takes the password, the Master PIN and a callback receiving success and a
    // message.
    val activate: (String, String, (Boolean, String) -> Unit) -> Unit =
        remember(vm, state.role) { if (state.role == "owner") ActivateOwnerAdminRef(vm) else ActivateAppointedAdminRef(vm) }
    // Field values, error and busy live only as long as the dialog is shown, so reopening it
    // starts blank.
    var password by remember { mutableStateOf("") }
    var master by remember { mutableStateOf("") }
    var repeat by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    // True from the moment activation starts until its callback returns; it locks both buttons and
    // dismissal.
    var busy by remember { mutableStateOf(false) }
    AlertDialog(
        onDismissRequest = { if (!busy) show.value = false },
        title = { SolsanoText("Активация административного доступа") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                SolsanoText("Подтвердите пароль аккаунта и создайте отдельный Master PIN для административного доступа.")
                OutlinedTextField(
                    value = password,
                    onValueChange = { password = it },
                    label = { SolsanoText("Введите длинный пароль аккаунта") },
                    singleLine = true,
                    visualTransformation = PasswordVisualTransformation(),
                )
                // Keeps digits only, at most 16; typing "12a3" yields "123", and pasting 20 digits
                // keeps the first 16.
                OutlinedTextField(
                    value = master,
                    onValueChange = { master = it.filter(Char::isDigit).take(16) },
                    label = { SolsanoText("Master PIN (минимум 6 цифр)") },
                    singleLine = true,
                    visualTransformation = PasswordVisualTransformation(),
                )
                // Same filter as the first PIN field, so the two values compare like for like.
                OutlinedTextField(
                    value = repeat,
                    onValueChange = { repeat = it.filter(Char::isDigit).take(16) },
                    label = { SolsanoText("Повторите Master PIN") },
                    singleLine = true,
                    visualTransformation = PasswordVisualTransformation(),
                )
                // Shows either a local validation message or the message returned by a failed
                // activation.
                error?.let { SolsanoText(it, color = MaterialTheme.colorScheme.error) }
            }
        },
        confirmButton = {
            Button(
                onClick = {
                    error = when {
                        // Length is checked before the match: "12345" typed twice gives the length
                        // error, while "123456" against "123457" gives the mismatch error.
                        master.length < 6 -> "Master PIN должен содержать минимум 6 цифр"
                        master != repeat -> "Master PIN не совпадает"
                        else -> null
                    }
                    if (error == null) {
                        // Busy is set before the call so the button cannot fire twice while
                        // activation is pending.
                        busy = true
                        // On success the dialog closes; on failure it stays open with the returned
                        // message and the controls unlocked for another try.
                        activate(password, master) { ok, message ->
                            busy = false
                            if (ok) show.value = false else error = message
                        }
                    }
                },
                enabled = !busy && password.isNotEmpty(),
            ) { SolsanoText(if (busy) "Активация..." else "Активировать") }
        },
        dismissButton = { TextButton(onClick = { show.value = false }, enabled = !busy) { SolsanoText("Отмена") } },
    )
}

/** The local device check of the security pane; it runs on this phone only and reports nothing. */
@Composable
private fun DeviceRiskCard() {
    val context = LocalContext.current
    // Bumping this counter changes the remember key below, which reruns the scan.
    var round by remember { mutableStateOf(0) }
    // The scan runs synchronously during composition; if it throws, report is null and the card
    // shows only its fixed texts and the retry button.
    val report = remember(round) { runCatching { DeviceRiskScanner(context).scan() }.getOrNull() }
    Card(colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant)) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            SolsanoText("Состояние устройства", fontWeight = FontWeight.SemiBold)
            SolsanoText(
                "Проверка выполняется только на этом телефоне. Solsano ничего не блокирует автоматически и не отправляет этот отчёт на сервер.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            report?.let { r ->
                SolsanoText(r.summary)
                // An empty findings list gets an explicit "no active warnings" line rather than
                // blank space.
                if (r.findings.isEmpty()) SolsanoText("Активных предупреждений нет.")
                r.findings.forEach { finding ->
                    SolsanoText(finding.title, fontWeight = FontWeight.SemiBold)
                    SolsanoText(finding.detail, style = MaterialTheme.typography.bodySmall)
                }
            }
            SolsanoText(
                "Это оценка настроек и доступных Android-сигналов, а не гарантия отсутствия spyware или Pegasus.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            // Increments round, which forces a fresh report on the next composition.
            TextButton(onClick = { round++ }) { SolsanoText("Проверить снова") }
        }
    }
}

/**
 * Radio-style row whose whole area is the click target; title in bold, optional subtitle below.
 */
@Composable
private fun ChoiceRow(title: String, subtitle: String?, selected: Boolean, onSelect: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().selectable(selected = selected, onClick = onSelect).padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // onClick is null so the tap is handled once by the row's selectable modifier, not again
        // by the button.
        RadioButton(selected = selected, onClick = null)
        Spacer(Modifier.width(12.dp))
        Column {
            SolsanoText(title, fontWeight = FontWeight.SemiBold)
            subtitle?.let { SolsanoText(it, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall) }
        }
    }
}

/** Title row of the screens behind the chat list, with the way back. */
@Composable
internal fun ScreenTopBar(title: String, subtitle: String?, onBack: () -> Unit) {
    Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
        IconButton(onClick = onBack) {
            // The back icon's accessibility label goes through UiLanguagePrefs.translate,
            // following the chosen interface language.
            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = UiLanguagePrefs.translate("Назад"))
        }
        Column {
            SolsanoText(title, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
            subtitle?.let { SolsanoText(it, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall) }
        }
    }
}

/**
 * Lists the account's devices from state.ownDevices, marks the one matching currentDeviceId, and
 * offers revocation through the view model for every other device.
 */
@Composable
internal fun DevicesScreen(vm: AppViewModel, state: UiState) {
    Column(Modifier.fillMaxSize()) {
        ScreenTopBar("Мои устройства", null, vm::goBack)
        LazyColumn(
            Modifier.fillMaxSize(),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            item {
                SolsanoText(
                    "Текущее устройство помечено отдельно. Старые или потерянные устройства можно отозвать.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // Rows are keyed by device_id so they keep their identity when the list changes, for
            // example after a revoke; ids must be unique, since LazyColumn rejects duplicate keys.
            items(state.ownDevices, key = { it.device_id }) { device ->
                val current = device.device_id == state.currentDeviceId
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant),
                ) {
                    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        SolsanoText(if (current) "Это устройство" else "Устройство", fontWeight = FontWeight.SemiBold)
                        SolsanoText(device.device_id, style = MaterialTheme.typography.labelSmall)
                        // The last-activity line appears only when the server supplied a
                        // timestamp, which is shown as received.
                        device.last_seen_at?.let {
                            SolsanoText("Последняя активность: $it", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
                        }
                        // The device in use gets no revoke button, so this screen cannot revoke
                        // itself.
                        if (!current) {
                            OutlinedButton(onClick = { vm.revokeOwnDevice(device.device_id) }) { SolsanoText("Отозвать") }
                        }
                    }
                }
            }
            // The view model's error, for example from a failed revoke, is shown as the last item
            // in the list.
            state.error?.let { message -> item { ErrorCardItem(message)(this) } }
        }
    }
}
