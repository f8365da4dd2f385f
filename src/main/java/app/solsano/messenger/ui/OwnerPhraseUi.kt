package app.solsano.messenger.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import app.solsano.messenger.data.OwnerPhraseReplacementContextResponse
import app.solsano.messenger.data.OwnerPhraseStatusResponse
import app.solsano.messenger.security.OwnerPhraseCodec
import app.solsano.messenger.security.OwnerPhraseWordlist

@Composable
fun OwnerPhraseEnrollmentDialog(
    state: UiState,
    vm: AppViewModel,
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current
    val statusState = remember { mutableStateOf<OwnerPhraseStatusResponse?>(null) }
    var status by statusState
    var statusError by remember { mutableStateOf<String?>(null) }
    val phraseState = remember { mutableStateOf<String?>(null) }
    var phrase by phraseState
    var stage by remember { mutableIntStateOf(0) } // 0 warning, 1 display, 2 test, 3 register
    var confirmed by remember { mutableStateOf(false) }
    val adminPasswordState = remember { mutableStateOf("") }
    var adminPassword by adminPasswordState
    var error by remember { mutableStateOf<String?>(null) }
    val completedState = remember { mutableStateOf(false) }
    var completedThisSession by completedState
    val requestKey = state.address

    LaunchedEffect(requestKey) {
        vm.ownerPhraseStatus { result, requestError ->
            status = result
            statusError = requestError
        }
    }

    AlertDialog(
        onDismissRequest = {
            if (!state.loading) {
                phrase = null
                adminPassword = ""
                onDismiss()
            }
        },
        title = { SolsanoText("Секретная фраза Owner Device") },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                statusError?.let { SolsanoText(it, color = MaterialTheme.colorScheme.error) }
                val serverStatus = status
                if (completedThisSession || serverStatus?.enrolled == true) {
                    SolsanoText(
                        "Секретная фраза уже зарегистрирована на сервере. Её нельзя просмотреть или восстановить заново.",
                    )
                } else if (serverStatus == null) {
                    if (statusError == null) SolsanoText("Проверяем готовность сервера…")
                } else if (phrase == null) {
                    SolsanoText(
                        "Эти 12 слов разрешат замену Owner Device через Engine. Они не восстанавливают сообщения или старые ключи.",
                    )
                    Button(
                        onClick = {
                            runCatching { OwnerPhraseCodec.generate(OwnerPhraseWordlist.load(context)) }
                                .onSuccess {
                                    phrase = it
                                    stage = 1
                                    confirmed = false
                                    error = null
                                }
                                .onFailure { error = "Не удалось загрузить проверенный словарь BIP-39" }
                        },
                    ) { SolsanoText("Показать фразу") }
                } else when (stage) {
                    1 -> {
                        PhraseDisplay(
                            phrase = phrase!!,
                            onDone = { stage = 2 },
                        )
                    }
                    2 -> {
                        RecoveryWordConfirmation(
                            phrase = phrase!!,
                            onResult = { ok ->
                                confirmed = ok
                                if (ok) {
                                    stage = 3
                                    error = null
                                } else {
                                    error = "Слова не совпадают. Проверьте запись."
                                }
                            },
                            onCancel = {
                                stage = 1
                                confirmed = false
                            },
                        )
                    }
                    else -> {
                        SolsanoText("Запись проверена. Для регистрации публичного recovery-ключа подтвердите Admin Key своим Master PIN.")
                        OutlinedTextField(
                            value = adminPassword,
                            onValueChange = { value -> adminPassword = value.filter { it.isDigit() }.take(16) },
                            modifier = Modifier.fillMaxWidth(),
                            label = { SolsanoText("Продолжение Master PIN") },
                            visualTransformation = PasswordVisualTransformation(),
                            singleLine = true,
                        )
                        Button(
                            onClick = {
                                val passwordChars = adminPassword.toCharArray()
                                adminPassword = ""
                                val currentPhrase = phrase!!
                                vm.enrollOwnerPhrase(currentPhrase, passwordChars) { success, requestError ->
                                    if (success) {
                                        completedThisSession = true
                                        phrase = null
                                        error = null
                                    } else {
                                        error = requestError
                                    }
                                }
                            },
                            modifier = Modifier.fillMaxWidth(),
                            enabled = confirmed && adminPassword.length >= 6 && !state.loading,
                        ) { SolsanoText("Зарегистрировать 12 слов") }
                    }
                }
                error?.let { SolsanoText(it, color = MaterialTheme.colorScheme.error) }
                if (state.loading) CircularProgressIndicator()
                if (phrase != null && stage > 1 && completedThisSession.not()) {
                    SolsanoText(
                        "До подтверждения сервера сохраните записанные слова. При сетевой ошибке не генерируйте другие слова автоматически.",
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        },
        confirmButton = {
            Button(
                onClick = {
                    phrase = null
                    adminPassword = ""
                    onDismiss()
                },
                enabled = !state.loading,
            ) { SolsanoText("Готово") }
        },
        dismissButton = { OwnerPhraseDismissButton(state, onDismiss, phraseState, adminPasswordState, completedState, statusState) },
    )
}

@Composable
fun OwnerPhraseReplacementPanel(
    vm: AppViewModel,
    token: String,
    password: String,
    loading: Boolean,
) {
    val context = LocalContext.current
    var replacementContext by remember(token) {
        mutableStateOf<OwnerPhraseReplacementContextResponse?>(null)
    }
    var error by remember(token) { mutableStateOf<String?>(null) }
    var phrase by remember(token) { mutableStateOf<String?>(null) }
    var stage by remember(token) { mutableIntStateOf(0) }
    var confirmed by remember(token) { mutableStateOf(false) }

    LaunchedEffect(token) {
        if (token.isNotBlank()) {
            vm.ownerReplacementContext(token) { result, requestError ->
                replacementContext = result
                error = requestError
            }
        }
    }

    Column(
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        SolsanoText(
            "Owner Device Replace: сначала проверяем разрешение Engine. После успешной замены старые 12 слов перестанут действовать.",
        )
        if (replacementContext == null && error == null) CircularProgressIndicator()
        replacementContext?.let { context_ ->
            SolsanoText("Разрешение подтверждено. Новая фраза будет связана только с этим Owner и сервером.")
            if (phrase == null) {
                Button(
                    onClick = {
                        runCatching { OwnerPhraseCodec.generate(OwnerPhraseWordlist.load(context)) }
                            .onSuccess {
                                phrase = it
                                stage = 1
                                confirmed = false
                                error = null
                            }
                            .onFailure { error = "Не удалось загрузить проверенный словарь BIP-39" }
                    },
                    enabled = !loading,
                ) { SolsanoText("Создать новые 12 слов") }
            } else when (stage) {
                1 -> PhraseDisplay(
                    phrase = phrase!!,
                    onDone = { stage = 2 },
                )
                2 -> RecoveryWordConfirmation(
                    phrase = phrase!!,
                    onResult = { ok ->
                        confirmed = ok
                        if (ok) stage = 3
                        error = if (ok) null else "Неверные слова. Проверьте запись."
                    },
                    onCancel = { stage = 1; confirmed = false },
                )
                else -> {
                    SolsanoText("Новые слова подтверждены. Только после успешного ответа сервера старая фраза потеряет силу.")
                    Button(
                        onClick = {
                            vm.redeemDeviceReplacement(
                                token,
                                password,
                                OwnerPhraseReplacementSpec(
                                    context_.server_id,
                                    context_.owner_user_id,
                                    context_.authorization_id,
                                    phrase!!,
                                ),
                            )
                        },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = confirmed && password.length >= 8 && !loading,
                    ) { SolsanoText("Подтвердить замену Owner Device") }
                }
            }
        }
        error?.let { SolsanoText(it, color = MaterialTheme.colorScheme.error) }
    }
}

@Composable
private fun PhraseDisplay(
    phrase: String,
    onDone: () -> Unit,
) {
    val words = remember(phrase) { phrase.split(' ') }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        SolsanoText(
            "Запишите все 12 слов на бумаге в точном порядке. Не сохраняйте их в облаке и не отправляйте сообщением.",
        )
        words.chunked(2).forEachIndexed { rowIndex, rowWords ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                rowWords.forEachIndexed { columnIndex, word ->
                    val number = rowIndex * 2 + columnIndex + 1
                    SolsanoText(
                        text = "${number}. $word",
                        modifier = Modifier.weight(1f),
                        fontWeight = FontWeight.Medium,
                    )
                }
            }
        }
        Button(onClick = onDone, modifier = Modifier.fillMaxWidth()) {
            SolsanoText("Я записал все 12 слов")
        }
    }
}

private val testWordIndices = listOf(1, 6, 11)

@Composable
private fun RecoveryWordConfirmation(
    phrase: String,
    onResult: (Boolean) -> Unit,
    onCancel: () -> Unit,
) {
    val words = remember(phrase) { phrase.split(' ') }
    var first by remember(phrase) { mutableStateOf("") }
    var second by remember(phrase) { mutableStateOf("") }
    var third by remember(phrase) { mutableStateOf("") }
    val values = listOf(first, second, third)
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        SolsanoText("Проверьте свою запись. Введите указанные слова по порядку.")
        values.forEachIndexed { slot, value ->
            OutlinedTextField(
                value = value,
                onValueChange = { changed ->
                    val clean = changed.lowercase().filter { it in 'a'..'z' }.take(32)
                    when (slot) {
                        0 -> first = clean
                        1 -> second = clean
                        else -> third = clean
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                label = { SolsanoText("Слово № ${testWordIndices[slot] + 1}") },
                singleLine = true,
            )
        }
        val enabled = values.all { it.isNotBlank() }
        Button(
            onClick = {
                onResult(listOf(first, second, third).zip(testWordIndices).all { (word, index) -> word == words[index] })
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = enabled,
        ) { SolsanoText("Проверить запись") }
        TextButton(onClick = onCancel) { SolsanoText("Показать заново") }
    }
}
