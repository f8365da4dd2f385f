/*
 * Decides which language the UI labels use and translates Russian label text to English on demand.
 * The choice lives in a Compose MutableState, so screens that read it redraw when it changes. load
 * fills that state once per process from a private SharedPreferences entry. save updates the state
 * first and then commits the new value synchronously. isEnglish combines the manual choice with
 * the default Locale, and text uses that answer to look up a fixed Russian-to-English dictionary,
 * returning the Russian input whenever no translation applies; load should run before text if a
 * saved choice must apply from the first screen. translate does the same without a Context and
 * also turns text with a variable part (counts, names, dates) into English by fixed patterns.
 */
package app.solsano.messenger.ui

import android.content.Context
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import java.util.Locale

/**
 * Локальная языковая настройка UI. По умолчанию следует за языком Android:
 * ru-* → русский, все остальные языки → английский fallback.
 */
object UiLanguagePrefs {
    /**
     * Name of the SharedPreferences file that both load and save open, each with MODE_PRIVATE, so
     * the entry is readable only by this app. Changing this name would make load find nothing. A
     * previously saved choice would then read back as absent, and the selection would stay at the
     * SYSTEM default until the user picks again through save.
     */
    private const val STORE = "solsano_appearance"
    /**
     * The single key inside STORE that holds the chosen UiLanguage by its enum name, such as
     * ENGLISH. Its absence carries meaning: save removes it for SYSTEM, and load leaves the
     * default in place when getString returns null. A stored string that matches no enum name is
     * read back as SYSTEM rather than failing, so a bad value degrades to following the device
     * language.
     */
    private const val KEY = "ui_language_v1"
    /**
     * Flips to true on the first load call in a process, before preferences are read, so every
     * later load returns at once even when nothing was stored. save never touches it. After a
     * save, the in-memory state already equals what was committed, so a later load would have
     * nothing newer to read. The flag lives as long as the object, which is the lifetime of the
     * process.
     */
    private var loaded = false
    /**
     * Compose snapshot state holding the current choice. It starts as SYSTEM, so the UI follows
     * the device language until load or save assigns something else. Any composable that reads it,
     * directly through override or indirectly through isEnglish or text, is recomposed when a new
     * value is assigned. That is how a language switch reaches the screen without restarting. Only
     * load and save write it.
     */
    private val selected = mutableStateOf(UiLanguage.SYSTEM)
    /**
     * Fixed dictionary from the exact Russian text passed to text to its English counterpart.
     * Lookup is plain String equality, with no trimming, case folding or Unicode normalization.
     * Keys must therefore match callers character for character, including trailing spaces on
     * sentence fragments, the single ellipsis character versus three dots, and emoji prefixes.
     * Text assembled from several fragments is translated fragment by fragment, one lookup each.
     * When a key repeats, mapOf keeps the later pair; the repeated keys here carry identical
     * English values. A missing key is not an error, because text then returns the Russian
     * unchanged.
     */
    private val english = mapOf(
        "QR обычной замены подтверждён. Для продолжения введите пароль аккаунта." to
            "Standard device replacement QR verified. Enter the account password to continue.",
        "Не удалось открыть сканер QR. Проверьте разрешение камеры." to
            "Could not open the QR scanner. Check camera permission.",
        "Неподдерживаемый QR. Отсканируйте приглашение, Service QR или Device Replace QR от Solsano." to
            "Unsupported QR code. Scan a Solsano invitation, Service QR, or Device Replace QR.",
        "Отсканируйте QR-код Solsano. Приложение само определит: подключение, создание сервера или замену устройства." to
            "Scan a Solsano QR code. The app will automatically detect whether to join, create a server, or replace a device.",
        "Проверяем тип QR на сервере…" to "Checking QR type with the server…",
        "Сканировать QR" to "Scan QR",
        "Сканировать другой QR" to "Scan another QR",
        "Сканируйте QR Solsano" to "Scan a Solsano QR code",
        "Этот устаревший QR восстановления больше не поддерживается. Получите новый QR в Solsano Engine." to
            "This legacy recovery QR is no longer supported. Get a new QR from Solsano Engine.",
        "Owner Recovery Phrase" to "Owner Recovery Phrase",
        "Запишите все 12 слов на бумаге в точном порядке. Не сохраняйте их в облаке и не отправляйте сообщением." to
            "Write down all 12 words on paper in order. Do not store them in the cloud or send them as messages.",
        "Я записал 12 слов" to "I wrote down the 12 words",
        "Проверьте свою запись. Введите указанные слова по порядку." to
            "Check your written copy. Enter the requested words in order.",
        "Проверить запись" to "Verify written copy",
        "Снова показать 12 слов" to "Show 12 words again",
        "Секретная фраза уже зарегистрирована на сервере. Её нельзя просмотреть или восстановить заново." to
            "A recovery phrase is already registered. It cannot be displayed or recovered.",
        "Проверяем готовность сервера…" to "Checking server readiness…",
        "Эти 12 слов разрешат замену Owner Device через Engine. Они не восстанавливают сообщения или старые ключи." to
            "These 12 words authorize Owner Device Replace through Engine. They cannot restore messages or old keys.",
        "Создать новую фразу" to "Generate new phrase",
        "Слова не совпадают. Проверьте запись." to "Words do not match. Check your notes.",
        "Запись проверена. Для регистрации публичного recovery-ключа подтвердите Admin Key своим Master PIN." to
            "Record confirmed. Use your Master PIN and Admin Key to register the public recovery key.",
        "Подписать и зарегистрировать" to "Sign and register",
        "До подтверждения сервера сохраните записанные слова. При сетевой ошибке не генерируйте другие слова автоматически." to
            "Keep your written words until the server confirms. Do not generate new ones automatically after a network failure.",
        "Закрыть" to "Close",
        "Отмена" to "Cancel",
        "Owner Device Replace: сначала проверяем разрешение Engine. После успешной замены старые 12 слов перестанут действовать." to
            "Owner Device Replace: verifying the Engine grant first. The old phrase will be revoked only after successful replacement.",
        "Разрешение подтверждено. Новая фраза будет связана только с этим Owner и сервером." to
            "Grant verified. Your new phrase will be bound to this owner and server only.",
        "Создать новые 12 слов" to "Generate 12 new words",
        "Неверные слова. Проверьте запись." to "Incorrect words. Check your notes.",
        "Новые слова подтверждены. Только после успешного ответа сервера старая фраза потеряет силу." to
            "New words confirmed. The old phrase expires only after server success.",
        "Подтвердить и заменить Owner Device" to "Confirm and replace Owner Device",
        "12 слов для самостоятельной замены Owner Device через Engine" to
            "12 words for self-service Owner Device Replace through Engine",
        "Установлена последняя версия" to "You're using the latest version",
        "Не удалось проверить обновления" to "Couldn't check for updates",
        "QR-приглашение Solsano" to "Solsano invitation QR",
        "Service QR от Solsano Engine" to "Service QR from Solsano Engine",
        "Owner Device Replace QR от Solsano Engine" to "Owner Device Replace QR from Solsano Engine",
        "Проверка обновлений..." to "Checking for updates…",
        "Сначала настройте обычный PIN" to "Set up your regular PIN first",
        "Сначала настройте аварийный PIN" to "Set up your duress PIN first",
        "Master PIN должен отличаться от обычного PIN" to "Master PIN must differ from your regular PIN",
        "Master PIN должен отличаться от аварийного PIN" to "Master PIN must differ from your duress PIN",
        "Недопустимый Master PIN" to "Invalid Master PIN",
        "Сервер отклонил активацию" to "The server rejected activation",
        "Обновление Solsano" to "Solsano update",
        "APK будет загружен только с solsano.app и проверен по SHA-256 и подписи Solsano перед установкой." to
            "The APK will be downloaded only from app-updates.example and verified against its SHA-256 and Solsano signature before installation.",
        "APK проверен. Подтвердите установку Android." to "APK verified. Confirm installation in Android.",
        "Разрешите Solsano устанавливать обновления и нажмите «Установить» ещё раз." to
            "Allow Solsano to install updates, then tap Install again.",
        "Загрузка..." to "Downloading…",
        "Установить" to "Install",
        "Позже" to "Later",
        "Обновление" to "Update",
        "ОК" to "OK",
        "Содержимое скрыто" to "Content hidden",
        "Требуется связь с сервером" to "Server connection required",
        "Офлайн-лимит истёк. Подключитесь к интернету. После успешной проверки Solsano покажет PIN." to
            "Offline access has expired. Connect to the internet. Solsano will show the PIN screen after verification.",
        "Проверить соединение" to "Check connection",
        "PIN проверен. Офлайн-лимит истёк. Подключитесь к интернету для проверки доступа, затем введите обычный PIN ещё раз. Аварийный PIN доступен на экране PIN." to
            "PIN verified. Offline access has expired. Connect to the internet to verify access, then enter your regular PIN again. The duress PIN is available on the PIN screen.",
        "Вернуться к вводу PIN" to "Return to PIN entry",
        "Новое устройство" to "New device",
        "Эта установка Solsano создала новые криптографические ключи. " to
            "This Solsano installation has created new cryptographic keys. ",
        "Старые зашифрованные сообщения на этом устройстве восстановить невозможно." to
            "Previously encrypted messages cannot be restored on this device.",
        "Ваши собеседники увидят изменение ключей/Safety Number. " to "Your contacts will see a change in keys/Safety Number. ",
        "После активации этого устройства предыдущая сессия будет автоматически отключена." to
            "The previous session will be disconnected after this device is activated.",
        "Регистрация…" to "Registering…",
        "Продолжить как новое устройство" to "Continue as a new device",
        "Скрыть существующие устройства" to "Hide existing devices",
        "Существующее устройство" to "Existing device",
        "Отозвать это устройство" to "Revoke this device",
        "Отмена — вернуться ко входу" to "Cancel — return to sign in",
        "Новые PIN-коды должны быть разными и не короче 8 цифр." to
            "Your PINs must differ and have at least 8 digits.",
        "Не удалось создать защищённый ключ: требуется чистая тестовая установка и аппаратный Keystore (TEE/StrongBox)." to
            "Could not create a protected key. A clean test installation with hardware-backed Keystore (TEE/StrongBox) is required.",
        "Защита Solsano" to "Solsano security",
        "Шаг 1 из 2 · PIN для входа" to "Step 1 of 2 · Unlock PIN",
        "Шаг 2 из 2 · Аварийный PIN" to "Step 2 of 2 · Duress PIN",
        "Создайте PIN открытия приложения и отдельный PIN уничтожения данных." to
            "Create an unlock PIN and a separate duress PIN for destroying local data.",
        "PIN открытия приложения" to "App unlock PIN",
        "Минимум 8 цифр" to "At least 8 digits",
        "PIN уничтожения данных" to "Duress PIN",
        "Должен отличаться от PIN открытия" to "Must differ from the unlock PIN",
        "Восстановление защищённой сессии…" to "Restoring secure session…",
        "Ключи недоступны. Для alpha4 нужна чистая тестовая установка." to
            "Keys unavailable. Alpha4 requires a clean test installation.",
        "Для сообщений требуется обычный PIN" to "Your regular PIN is required to read messages",
        "Неверный PIN" to "Incorrect PIN",
        "Не удалось открыть защищённое хранилище. Проверьте состояние устройства." to
            "Could not unlock protected storage. Check the device status.",
        "Аварийная очистка не завершена. E2EE остаётся заблокированным." to
            "Emergency local cleanup is incomplete. E2EE remains locked.",
        "Аварийная очистка не завершена; E2EE заблокировано до повторной попытки" to
            "Emergency cleanup is incomplete. E2EE remains locked until cleanup can be retried.",
        "Service QR сохранён. Введите PIN, чтобы продолжить создание организации." to
            "Service QR saved. Enter your PIN to continue creating the organization.",
        "Защищённое общение" to "Secure communication",
        "Добро пожаловать" to "Welcome",
        "Войдите на уже привязанном устройстве или подключитесь через QR." to
            "Sign in on an already linked device or connect using a QR code.",
        "Адрес" to "Address",
        "Пароль" to "Password",
        "Вступить по QR" to "Join with QR",
        "Создать организацию" to "Create organization",
        "Заменить телефон владельца" to "Replace owner's phone",
        "Вступить в организацию" to "Join organization",
        "QR-приглашение получено. Создайте свой аккаунт." to "Invitation QR received. Create your account.",
        "Приглашение считано" to "Invitation scanned",
        "Имя пользователя" to "Username",
        "Назад к входу" to "Back to sign in",
        "Замена устройства" to "Device replacement",
        "QR выдан для существующего аккаунта. Старое устройство будет отозвано. На этом телефоне создаются новый Device ID, новая E2EE-identity и новые ключи — старая криптографическая личность никогда не восстанавливается." to
            "This QR belongs to an existing account. The old device will be revoked. A new Device ID and E2EE identity and keys will be created on this phone. The old cryptographic identity cannot be recovered.",
        "QR замены считан" to "Replacement QR scanned",
        "Пароль аккаунта" to "Account password",
        "Старая история и старые ключи на новый телефон не переносятся. У собеседников чат останется тем же, но Safety Number изменится и потребует проверки." to
            "Previous messages and keys are not transferred to the new phone. Contacts will keep the chat, but the Safety Number will change and require verification.",
        "Для Owner используйте код Owner Device Replace из Solsano Engine и действующий пароль. Смена пароля здесь не предусмотрена." to
            "Owners must use an Owner Device Replace code from Solsano Engine and their existing password. Password recovery is not available here.",
        "Новая организация" to "New organization",
        "Шаг 2 из 3 · QR считан. Проверьте данные из кабинета Engine и подтвердите создание." to
            "Step 2 of 3 · QR scanned. Verify the details from Engine and confirm creation.",
        "Service QR считан" to "Service QR scanned",
        "Имя сервера" to "Server name",
        "Владелец" to "Owner",
        "Пароль владельца" to "Owner password",
        "Минимум 8 символов" to "At least 8 characters",
        "Подключение…" to "Connecting…",
        "Войти" to "Sign in",
        "Вступить" to "Join",
        "Замена…" to "Replacing…",
        "Активировать новый телефон" to "Activate new phone",
        "Создание…" to "Creating…",
        "Создать #server" to "Create #server",
        "Сервер видит только служебные данные. Содержимое сообщений защищается на устройствах." to
            "The server sees only operational metadata. Message content is protected on devices.",
        "Все" to "All",
        "Непрочитанные" to "Unread",
        "Закреплённые" to "Pinned",
        "Чаты" to "Chats",
        "Новый чат" to "New chat",
        "Закрепить / открепить" to "Pin / unpin",
        "Удалить локально" to "Delete locally",
        "Отменить выбор" to "Clear selection",
        "Логотип Solsano" to "Solsano logo",
        " · защищённая организация" to " · secure organization",
        "Открыть настройки" to "Open settings",
        "Закрыть поиск" to "Close search",
        "Как в системе" to "Use system language",
        "Поиск по чатам и контактам" to "Search chats and contacts",
        "Очистить поиск" to "Clear search",
        "Ничего не найдено" to "No results",
        "Здесь пока пусто" to "Nothing here yet",
        "Пока нет чатов" to "No chats yet",
        "Попробуйте другой запрос" to "Try another search",
        "Нажмите +, чтобы начать защищённый разговор" to "Tap + to start a secure conversation",
        "Защищённая переписка" to "Secure conversation",
        "Черновик · сохранён на устройстве" to "Draft · saved on this device",
        "Все диалоги" to "All conversations",
        "Удалить разговор?" to "Delete conversation?",
        "Удалить разговоры?" to "Delete conversations?",
        "Разговоры и их сообщения будут удалены только с этого устройства. У собеседников ничего не изменится." to
            "Conversations and messages will be removed only from this device. Your contacts will not be affected.",
        "Удалить" to "Delete",
        "Отмена" to "Cancel",
        "Разговор и его сообщения будут удалены только с этого устройства. " to
            "This conversation and its messages will be removed only from this device. ",
        "У собеседника ничего не изменится." to "Your contact will not be affected.",
        "Начать" to "Start",
        "Закреплён" to "Pinned",
        "Контакты" to "Contacts",
        "Настройки" to "Settings",
        "Добавить контакт" to "Add contact",
        "Добавьте контакт кнопкой +" to "Tap + to add a contact",
        "Имя контакта на этом устройстве" to "Contact name on this device",
        "Отображаемое имя" to "Display name",
        "Имя шифруется локально и не отправляется на сервер." to
            "The name is encrypted locally and is never sent to the server.",
        "Сохранить" to "Save",
        "Добавить" to "Add",
        "Подтверждение Admin Key" to "Admin Key confirmation",
        "Подтвердить" to "Confirm",
        "Администрация сервера" to "Server administration",
        "Участники" to "Members",
        "Политика" to "Policy",
        "Имя" to "Name",
        "Полномочия" to "Permissions",
        "Действие" to "Action",
        "Администратор" to "Administrator",
        "Удалён" to "Removed",
        "Участник" to "Member",
        "Редактировать" to "Edit",
        "Режим сервера" to "Server mode",
        "Открытый" to "Open",
        "Закрытый" to "Closed",
        "Офлайн-лимит (часов)" to "Offline limit (hours)",
        "По умолчанию 24 часа. 0 = без лимита. После истечения лимита Solsano требует связь с сервером до показа PIN." to
            "Default is 24 hours. 0 means no limit. When the limit expires, Solsano requires a server connection before the PIN screen is shown.",
        "QR для нового участника" to "QR for new member",
        "Одноразовое приглашение для вступления в этот сервер." to "One-time invitation to join this server.",
        "Создать Invitation QR" to "Create invitation QR",
        "Снять права администратора" to "Remove admin role",
        "Сделать администратором" to "Make administrator",
        "Писать на другие серверы" to "Send to other servers",
        "Получать извне" to "Receive from outside",
        "Может заменять телефоны администраторов" to "Can replace administrator phones",
        "Это право заранее выдаёт Owner. Оно не позволяет восстанавливать старые E2EE-ключи." to
            "The Owner grants this permission in advance. It does not restore old E2EE keys.",
        "Заменить устройство" to "Replace device",
        "Телефон Owner не заменяется обычным QR. При потере используется контролируемый Recovery через Solsano Engine; создаётся новая криптографическая identity, старая никогда не восстанавливается." to
            "An Owner's phone cannot be replaced with a standard QR. If lost, controlled recovery through Solsano Engine creates a new cryptographic identity; the old identity is never recovered.",
        "Удалить участника" to "Remove member",
        "Закрыть" to "Close",
        "Отсканируйте этот QR на новом телефоне Solsano. QR одноразовый. После активации старые сессии и старое устройство будут отозваны." to
            "Scan this one-time QR on the new Solsano phone. Old sessions and the old device will be revoked after activation.",
        "Новое устройство получает новый Device ID и новую E2EE-identity. Старые криптографические ключи никогда не восстанавливаются и не переносятся. У собеседников чат сохранится, но Safety Number изменится и потребует проверки." to
            "The new device receives a new Device ID and E2EE identity. Old cryptographic keys are never restored or transferred. Your contacts retain the chat, but the Safety Number changes and must be verified.",
        "Готово" to "Done",
        "Назад к настройкам" to "Back to settings",
        "Внешний вид" to "Appearance",
        "Безопасность" to "Security",
        "Личные и организационные параметры" to "Personal and organization preferences",
        "Оформление только этого устройства" to "Appearance on this device only",
        "Защита сообщений и блокировка" to "Message security and lock",
        "PIN-bound защита" to "PIN-bound protection",
        "Приложение" to "Application",
        "Язык интерфейса" to "App language",
        "Язык телефона: русский — русский, остальные — английский. Ручной выбор сохраняется." to
            "System language: Russian uses Russian; other languages use English. Your manual choice is saved.",
        "Русский · English готовится" to "Russian · English coming soon",
        "Уведомления" to "Notifications",
        "Без текста сообщений на экране блокировки" to "No message text on the lock screen",
        "Конфиденциальность и безопасность" to "Privacy & security",
        "Привязка и отзыв устройств" to "Link and revoke devices",
        "Устройства" to "Devices",
        "Организация" to "Organization",
        "Master PIN отсутствует на устройстве. Проверьте Admin Key и повторную привязку" to
            "Master PIN is missing on this device. Verify the Admin Key and re-enrollment",
        "Доступ не подтверждён. Проверить повторно" to "Access not verified. Check again",
        "Доступ требует восстановления" to "Access needs recovery",
        "Подключить Admin Key" to "Set up Admin Key",
        "После Owner Device Replace — подтвердить пароль и настроить Master PIN" to
            "After Owner Device Replace, confirm your password and set up a Master PIN",
        "После замены устройства нужен новый Admin Key, пароль аккаунта и Master PIN" to
            "After replacing a device, a new Admin Key, account password and Master PIN are required",
        "Проверка администрирования" to "Checking administrator access",
        "Ожидается подтверждение устройства" to "Awaiting device approval",
        "Требуется новое разрешение Owner Key" to "Owner Key approval required",
        "Несовпадение Admin Key" to "Admin Key mismatch",
        "Привязать новый Owner Key" to "Bind a new Owner Key",
        "Доступ закрыт. После подтверждения через Engine / Super Admin обновите статус" to
            "Access is locked. Refresh the status after Engine / Super Admin approval",
        "Потребуются пароль аккаунта и новый Master PIN. Старые ключи не восстанавливаются" to
            "Your account password and a new Master PIN are required. Old keys cannot be restored",
        "Новое устройство ожидает подтверждения через Engine / Super Admin. После одобрения обновите статус Organization." to
            "The new device needs Engine / Super Admin approval. Refresh Organization after approval.",
        "Для повторной привязки Owner Key требуется новое подтверждение устройства через Engine / Super Admin." to
            "Rebinding the Owner Key requires new device approval from Engine / Super Admin.",
        "Разрешение на повторную привязку истекло. Потребуется новое подтверждение через Engine / Super Admin." to
            "The rebind approval expired. New Engine / Super Admin approval is required.",
        "Локальный Admin Key отсутствует или не совпадает с ключом сервера. Автоматическая замена запрещена." to
            "The local Admin Key is missing or differs from the server key. Automatic replacement is forbidden.",
        "Сервер не подтвердил состояние Owner Key. Администрирование заблокировано." to
            "The server did not verify the Owner Key. Administration remains locked.",
        "Доступ к привязке Owner Key не подтверждён сервером. Обновите статус Organization." to
            "Owner Key binding was not authorized by the server. Refresh Organization status.",
        "администратора" to "administrator",
        "Администрирование" to "Administration",
        "Участники, роли и политика сервера" to "Members, roles and server policy",
        "Разблокировать отдельным Master PIN" to "Unlock with separate Master PIN",
        "Активация администрирования" to "Enable administration",
        "Создать Admin Key и Master PIN" to "Create Admin Key and Master PIN",
        "О приложении" to "About",
        "Обновления Solsano" to "Solsano updates",
        "Выйти из аккаунта" to "Sign out",
        "Выберите тему" to "Choose theme",
        "Тема меняет только оформление. Ключи, сообщения и Smart Lock не затрагиваются." to
            "The theme affects only appearance. Keys, messages and Smart Lock are unchanged.",
        "Автоматическая блокировка" to "Automatic lock",
        "Переписка скрывается при переключении приложений сразу. Время ниже определяет, когда нужен PIN." to
            "Messages are hidden immediately when switching apps. The period below determines when a PIN is required.",
        "Повседневное использование" to "Everyday use",
        "Усиленная защита" to "High protection",
        "Мгновенная блокировка" to "Instant lock",
        "Выключение экрана и ручная блокировка всегда требуют PIN немедленно." to
            "Screen-off and manual locking always require a PIN immediately.",
        "Защита переписки" to "Conversation privacy",
        "Открывать сообщения на 10 секунд" to "Reveal messages for 10 seconds",
        "Подробнее" to "Learn more",
        "High Security — отдельная функция скрытия сообщений, не режим Smart Lock." to
            "High Security hides messages; it is separate from Smart Lock.",
        "High Security для всех чатов" to "High Security for all chats",
        "Отдельный чат можно защитить через его меню. High Security не меняет Smart Lock." to
            "Protect individual chats through their menus. High Security does not change Smart Lock.",
        "Включите защиту для всех чатов здесь или для отдельной переписки в её меню. Сообщения раскрываются на 10 секунд." to
            "Enable protection for all chats here, or for a specific conversation in its menu. Messages can be revealed for 10 seconds.",
        "High Security для этого чата" to "High Security for this chat",
        "Включено настройкой для всех чатов" to "Enabled for all chats in Settings",
        "Скрывать сообщения, открывать на 10 секунд" to "Hide messages, reveal for 10 seconds",
        "Не удалось сохранить защиту чата" to "Could not save chat protection",
        "Понятно" to "Got it",
        "Уведомления Solsano" to "Solsano notifications",
        "Уведомления не раскрывают текст сообщений. Разрешения и звук можно изменить в настройках Android." to
            "Notifications don't reveal message text. You can change permissions and sound in Android settings.",
        "Настройки Android" to "Android settings",
        "Повышенная безопасность" to "High Security",
        "В чатах сообщения закрыты замками и раскрываются по одному на 10 секунд." to
            "In chats, messages are locked and can be revealed one at a time for 10 seconds.",
        "Выйти из аккаунта?" to "Sign out?",
        "При выходе вы потеряете все локальные данные Solsano, сообщения и ключи. При следующем входе ваш аккаунт будет чистым." to
            "Signing out deletes all local Solsano data, messages and keys. Your account will be empty when you sign in again.",
        "Выйти" to "Sign out",
        "Административный Master PIN" to "Administrative Master PIN",
        "Неверный Master PIN" to "Incorrect Master PIN",
        "Активация административного доступа" to "Enable admin access",
        "Подтвердите пароль аккаунта и создайте отдельный Master PIN для административного доступа." to
            "Confirm your account password and create a separate Master PIN for administration.",
        "Master PIN (минимум 6 цифр)" to "Master PIN (at least 6 digits)",
        "Повторите Master PIN" to "Repeat Master PIN",
        "Введите длинный пароль аккаунта" to "Enter the long account password",
        "Master PIN должен содержать минимум 6 цифр" to "Master PIN must have at least 6 digits",
        "Master PIN не совпадает" to "Master PINs do not match",
        "Активация..." to "Activating…",
        "Активировать" to "Activate",
        "Состояние устройства" to "Device status",
        "Проверка выполняется только на этом телефоне. Solsano ничего не блокирует автоматически и не отправляет этот отчёт на сервер." to
            "The check runs only on this phone. Solsano does not block anything automatically or send this report to the server.",
        "Активных предупреждений нет." to "No active warnings.",
        "Это оценка настроек и доступных Android-сигналов, а не гарантия отсутствия spyware или Pegasus." to
            "This is an assessment of settings and Android signals, not a guarantee of freedom from spyware or Pegasus.",
        "Проверить снова" to "Check again",
        "Файл слишком большой. Максимальный размер — 2 МБ." to "File too large. The limit is 2 MB.",
        "Файл слишком большой или пустой. Максимальный размер — 2 МБ." to "File is too large or empty. Maximum 2 MB.",
        "Не удалось прочитать вложение" to "Couldn't read the attachment",
        "Для голосовых сообщений нужен доступ к микрофону." to "Microphone access is required for voice messages.",
        "Голосовое сообщение слишком длинное. Пока лимит — 450 КБ." to "Voice message too long. Current limit: 450 KB.",
        "Достигнут лимит голосовой записи (450 КБ / 2 минуты)." to "Voice recording limit reached (450 KB / 2 minutes).",
        "Не удалось подготовить голосовое сообщение" to "Couldn't prepare the voice message",
        "Не удалось завершить голосовую запись." to "Could not finish the voice recording.",
        "Безопасная запись голосовых доступна на Android 11 и новее." to "Secure voice recording requires Android 11 or newer.",
        "Не удалось безопасно записать голосовое. Проверьте доступ к микрофону." to "Could not record voice securely. Check microphone access.",
        "Удерживайте микрофон немного дольше для записи." to "Hold the microphone a little longer to record.",
        "Микрофон занят другим приложением или недоступен. Закройте другое приложение, использующее микрофон, и попробуйте снова." to
            "Microphone is busy or unavailable. Close any other app using it and try again.",
        "Не удалось воспроизвести голосовое сообщение" to "Couldn't play the voice message",
        "Прикрепить" to "Attach",
        "Фото" to "Photo",
        "Видео" to "Video",
        "Документ" to "Document",
        "Камера" to "Camera",
        "Вложения шифруются перед отправкой. Текущий лимит файла — 2 МБ." to
            "Attachments are encrypted before sending. Current file limit: 2 MB.",
        "Для съёмки нужен доступ к камере." to "Camera permission is required to take photos.",
        "Сначала разблокируйте Solsano" to "Unlock Solsano first",
        "Сделать снимок" to "Take photo",
        "Обработка…" to "Processing…",
        "Камера Solsano" to "Solsano camera",
        "Фото не сохраняется в галерею. Максимум 2 МБ." to "The photo is not saved to the gallery. Maximum 2 MB.",
        "Не удалось прочитать фотографию" to "Couldn't read the photo",
        "Фото не удалось подготовить. Повторите снимок." to "Couldn't prepare the photo. Try again.",
        "Отправить снимок?" to "Send photo?",
        "Снятая фотография" to "Captured photo",
        "После подтверждения снимок будет зашифрован как вложение." to
            "The photo will be encrypted as an attachment after confirmation.",
        "Не удалось подготовить снимок" to "Couldn't prepare the photo",
        "Вложение" to "Attachment",
        "Отправить вложение?" to "Send attachment?",
        "Размер неизвестен" to "Unknown size",
        "Файл будет зашифрован. Максимум 2 МБ." to "The file will be encrypted. Maximum 2 MB.",
        "Отправить" to "Send",
        "Проверка безопасности" to "Security verification",
        "Safety Number и состояние E2EE" to "Safety Number and E2EE status",
        "Очистить разговор" to "Clear conversation",
        "Удалить сообщения только на этом устройстве" to "Delete messages only from this device",
        "🔒 Требуется проверка ключей и устройств" to "🔒 Keys and devices need verification",
        "Номер пока недоступен" to "Number not available yet",
        "Для важной переписки сверьте номер с собеседником другим каналом." to
            "For sensitive conversations, verify the number through another channel.",
        "Очистить разговор?" to "Clear conversation?",
        "Сообщения исчезнут только с этого устройства. У собеседника они останутся." to
            "Messages will disappear only from this device. Your contact will still have them.",
        "Очистить" to "Clear",
        "Удалить сообщение?" to "Delete message?",
        "Удалить сообщения?" to "Delete messages?",
        "Удаление произойдёт только на этом устройстве. У собеседника ничего не изменится." to
            "Messages will be deleted only from this device. Your contact will not be affected.",
        "Закладка" to "Bookmark",
        "Ответить" to "Reply",
        "Назад к чатам" to "Back to chats",
        "High Security · сообщения скрыты" to "High Security · messages hidden",
        "Необходимо проверить ключи" to "Keys must be verified",
        "E2EE · ключи подтверждены системой" to "E2EE · system verified keys",
        "Проверка защищённого канала" to "Checking secure channel",
        "Поиск в переписке" to "Search conversation",
        "Меню" to "Menu",
        "Ответ на сообщение" to "Reply to message",
        "Отменить ответ" to "Cancel reply",
        "Прикрепить файл" to "Attach file",
        "Сообщение" to "Message",
        "Удерживайте для записи голосового сообщения" to "Hold to record a voice message",
        "⚠️ Ключ собеседника изменился" to "⚠️ Contact key changed",
        "Сверьте новый Safety Number с собеседником другим способом. Подтверждайте только после проверки." to
            "Verify the new Safety Number with your contact through another channel. Confirm only after checking.",
        "Я проверил новый ключ" to "I verified the new key",
        "Поиск по загруженным сообщениям" to "Search loaded messages",
        "Сбросить" to "Reset",
        "Сообщение закрыто" to "Message locked",
        "Зашифрованное сообщение" to "Encrypted message",
        "Нажмите, чтобы открыть на 10 секунд" to "Tap to reveal for 10 seconds",
        "Защищённое голосовое сообщение" to "Encrypted voice message",
        "Файл" to "File",
        "Сохранено" to "Saved",
        "Не удалось сохранить файл" to "Couldn't save the file",
        "Не удалось открыть вложение" to "Couldn't open the attachment",
        "Не удалось открыть изображение" to "Couldn't open the image",
        "Файл хранится только внутри защищённого хранилища Solsano. Чтобы получить обычную копию в Files/Downloads, нажмите «Сохранить»." to
            "The file is stored only inside Solsano's protected storage. To export a regular copy to Files/Downloads, tap Save.",
        "Мои устройства" to "My devices",
        "Текущее устройство помечено отдельно. Старые или потерянные устройства можно отозвать." to
            "The current device is marked. You can revoke old or lost devices.",
        "Это устройство" to "This device",
        "Устройство" to "Device",
        "Отозвать" to "Revoke",
        "Новое устройство получает новый Device ID и новую E2EE-identity. Старые криптографические ключи никогда не восстанавливаются и не переносятся. У собеседников чат сохранится, но Safety Number изменится и должен быть проверен." to
            "The new device receives a new Device ID and E2EE identity. Old cryptographic keys can never be recovered or transferred. Contacts keep their chats, but the Safety Number changes and must be verified.",
        "Аккаунт участника и его данные будут удалены с сервера. Телефон участника удалённо не очищается. Если Solsano на этом телефоне позже подключится к серверу со старой сессией, приложение обнаружит, что аккаунта больше нет, и очистит локальные данные." to
            "The member's account and server data will be deleted. Their phone is not wiped remotely. If Solsano later connects using an old session, it will discover that the account no longer exists and erase its local data.",
        "Выберите язык интерфейса" to "Choose interface language",
        "Язык меняет только подписи интерфейса. Сообщения, ключи и серверные данные не переводятся." to
            "Language only changes interface labels. Messages, keys and server data are not translated.",
        "E2EE закрыто. Требуется обычный PIN." to "E2EE is locked. Your regular PIN is required.",
        "Engine не подтвердил разрешение на создание. Проверьте Service QR." to
            "Engine has not confirmed permission to create the server. Check the Service QR.",
        "QR замены устройства истёк" to "Device replacement QR has expired",
        "QR замены устройства уже использован" to "Device replacement QR has already been used",
        "QR-приглашение истекло" to "Invitation QR has expired",
        "QR-приглашение уже использовано" to "Invitation QR has already been used",
        "Service QR не считан" to "Service QR has not been scanned",
        "Solsano Engine сейчас недоступен. Не создавайте новый QR: проверьте состояние заявки и повторите позже." to
            "Solsano Engine is unavailable. Do not create a new QR. Check your request status and try again later.",
        "Административное действие временно недоступно: требуется подтверждение Admin Key и подписанный запрос" to
            "Administrative action unavailable: a verified Admin Key and signed request are required",
        "Аккаунт отключён." to "Account disabled.",
        "Аккаунт удалён с сервера. Локальные данные очищены." to "Account deleted from the server. Local data cleared.",
        "Ваш аккаунт не найден на сервере" to "Your account was not found on the server",
        "Ваша локальная копия переписки сохранена. При желании удалите её через меню разговора → Очистить разговор." to
            "Your local copy of the chat remains. You can delete it from the conversation menu → Clear conversation.",
        "Введите Master PIN Solsano" to "Enter Solsano Master PIN",
        "Для замены устройства Owner нужен код из Solsano Engine и действующий пароль" to
            "Owner device replacement requires a code from Solsano Engine and your existing password",
        "Для этого устройства не зарегистрирован ключ входа." to "No sign-in key is registered for this device.",
        "Достигнут лимит активных устройств по лицензии сервера" to
            "The server license's active device limit has been reached",
        "Достигнут лимит участников" to "Member limit reached",
        "Замена остановлена: обнаружен старый ключ устройства. Для замены создаётся новый ключ." to
            "Replacement stopped: an old device key was detected. A new key is required.",
        "Замена остановлена: обнаружена старая E2EE-identity. Старую криптографическую личность Solsano никогда не восстанавливает." to
            "Replacement stopped: an old E2EE identity was detected. Solsano never restores an old cryptographic identity.",
        "Замена требует новый Device ID. Старый идентификатор устройства не восстанавливается." to
            "Replacement requires a new Device ID. The old identifier cannot be restored.",
        "Защищённый чат" to "Secure chat",
        "Имя владельца: 3–32 символа, только a-z, 0-9, _ и -, первый символ — буква или цифра" to
            "Owner name: 3–32 characters, only a-z, 0-9, _ and -. The first character must be a letter or digit.",
        "Имя сервера: 3–32 символа, только a-z, 0-9, _ и -, первый символ — буква или цифра" to
            "Server name: 3–32 characters, only a-z, 0-9, _ and -. The first character must be a letter or digit.",
        "Ключи устройства недоступны. Повторная регистрация заблокирована." to
            "Device keys unavailable. Re-registration blocked.",
        "Ключи устройства повреждены или недоступны. Не удаляйте данные и не выполняйте новую регистрацию." to
            "Device keys are damaged or unavailable. Do not clear data or re-register.",
        "Контакт" to "Contact",
        "Локальная защищённая сессия повреждена. Не удаляйте данные приложения; проверьте устройство." to
            "The local secure session is damaged. Do not clear app data. Check the device.",
        "На этом устройстве отсутствует ключ входа. Требуется Replace Device." to
            "This device has no sign-in key. Device Replace is required.",
        "Назначить администратора" to "Promote to administrator",
        "Не удалось активировать это устройство" to "Couldn't activate this device",
        "Не удалось загрузить администрацию" to "Couldn't load administration",
        "Не удалось загрузить устройства" to "Couldn't load devices",
        "Не удалось загрузить чат" to "Couldn't load the chat",
        "Не удалось заменить устройство" to "Couldn't replace the device",
        "Не удалось зарегистрировать новое устройство" to "Couldn't register the new device",
        "Не удалось отозвать сообщение" to "Couldn't revoke the message",
        "Не удалось отозвать устройство" to "Couldn't revoke the device",
        "Не удалось подтвердить Admin Key" to "Couldn't verify the Admin Key",
        "Не удалось подтвердить новый ключ" to "Couldn't verify the new key",
        "Не удалось подтвердить это устройство." to "Couldn't verify this device.",
        "Не удалось проверить Admin Key. Администрация временно заблокирована" to
            "Couldn't verify Admin Key. Administration is temporarily locked",
        "Не удалось проверить состояние создания сервера. Не создавайте новый QR до проверки администратором." to
            "Couldn't check server creation status. Do not create a new QR until an administrator has verified the request.",
        "Не удалось создать приглашение" to "Couldn't create an invitation",
        "Не удалось удалить локальную базу" to "Couldn't delete the local database",
        "Не указан пользователь" to "No user specified",
        "Неверный адрес или пароль" to "Incorrect address or password",
        "Неверный адрес. Используйте #server@username" to "Invalid address. Use #server@username",
        "Неверный пароль" to "Incorrect password",
        "Недействующий аккаунт. Отправка сообщения невозможна." to "Inactive account. Messages cannot be sent.",
        "Недостаточно прав" to "Insufficient permissions",
        "Недостаточно прав для приглашения" to "Insufficient permission to invite members",
        "Неизвестное устройство" to "Unknown device",
        "Нельзя создать чат с самим собой" to "You cannot create a chat with yourself",
        "Несуществующий аккаунт. Отправка сообщения невозможна." to "Account does not exist. Messages cannot be sent.",
        "Нет подключения к интернету" to "No internet connection",
        "Нет подтверждения отправки. Текст сохранён в поле ввода. Проверьте чат перед повтором: сообщение могло дойти." to
            "Send confirmation is missing. The text is still in the input field. Check the chat before retrying; the message may have been delivered.",
        "Нет соединения с сервером" to "No connection to the server",
        "Ошибка сервера. Попробуйте ещё раз" to "Server error. Please try again.",
        "Пароль владельца должен содержать минимум 8 символов" to
            "Owner password must contain at least 8 characters",
        "Переписка продолжается в этом же чате, но новые сообщения используют новую E2EE-сессию." to
            "The conversation continues in the same chat, but new messages use a new E2EE session.",
        "Подключитесь к интернету" to "Connect to the internet",
        "Подтвердите регистрацию Admin Key на сервере" to "Confirm Admin Key registration on the server",
        "Подтверждение создания ещё не завершено. Обратитесь к администратору." to
            "Creation is not confirmed yet. Contact an administrator.",
        "Пользователь не найден" to "User not found",
        "Потерянный аккаунт. Отправка сообщения невозможна." to "Lost account. Messages cannot be sent.",
        "Приглашение недействительно или истекло" to "Invitation is invalid or expired",
        "Приглашения доступны владельцу и администратору" to "Only the owner or an administrator can create invitations",
        "Проверьте роль владельца, пароль аккаунта и Master PIN" to
            "Check the owner role, account password and Master PIN",
        "Проверьте роль, пароль аккаунта и Master PIN" to "Check the role, account password and Master PIN",
        "Сервер мог быть создан, но подтверждение в Engine ещё ожидается. Не создавайте новый сервер и не удаляйте приложение. Обратитесь к администратору." to
            "The server may have been created, but Engine confirmation is still pending. Do not create another server or delete the app. Contact an administrator.",
        "Сервер отключён" to "Server disabled",
        "Сервер приостановлен." to "Server suspended.",
        "Сервер уже создан. Войдите с именем сервера и паролем владельца." to
            "Server already created. Sign in with the server name and owner password.",
        "Удалить локальные данные" to "Erase local data",
        "Удалено" to "Deleted",
        "Устройство недоверенное" to "Device not trusted",
        "Соединение прервано" to "Connection interrupted",
        "Введите PIN" to "Enter PIN",
        "Стереть" to "Delete",
        "Назад" to "Back",
        "Нажмите, чтобы проверить" to "Tap to check",
        "Отозвать устройство" to "Revoke device",
        "Приглашения" to "Invitations",
    )

    /**
     * Read-only view of selected for UI code, for example a language picker that marks the current
     * option. Exposing State instead of the MutableState keeps every write inside load and save,
     * so the persisted value and the in-memory value change only through those paths. Reading
     * .value inside a composable subscribes it to later changes. SYSTEM here means no manual
     * choice is in effect.
     */
    val override: State<UiLanguage> get() = selected

    /**
     * Restores the persisted choice into selected. If a saved manual choice must apply from the
     * first frame, this has to run before the first text call; earlier calls see the SYSTEM
     * default. Only the first call in a process does any work. Examples: a stored ENGLISH gives
     * selected = ENGLISH; no stored value leaves SYSTEM; a stored name matching no entry gives
     * SYSTEM.
     */
    fun load(context: Context) {
        // The early return makes repeated calls cheap, for example when load is reached from
        // several entry points. Without it, every call would open the preferences again and
        // reassign selected from disk.
        if (loaded) return
        // Set before the read, so the flag records that loading was attempted, not that a value
        // was found. With no stored key, the next call still returns early.
        loaded = true
        // A null default separates "never saved or reset to SYSTEM" from any stored name. The let
        // block runs only for a non-null string. With nothing stored, selected keeps whatever
        // value it already holds, which is SYSTEM unless save ran earlier in this process.
        context.getSharedPreferences(STORE, Context.MODE_PRIVATE).getString(KEY, null)
            ?.let { stored ->
                selected.value = UiLanguage.entries.firstOrNull { it.name == stored } ?: UiLanguage.SYSTEM
            }
    }

    /**
     * Applies a choice in memory right away, then persists it with a blocking commit. When the
     * write does not succeed, the call ends with an IllegalStateException that the caller can
     * catch to show an error. Because commit waits for the disk write, calling this on the main
     * thread performs that I/O there. Example: save(ctx, ENGLISH) sets selected to ENGLISH and
     * stores "ENGLISH" under KEY. From then on, text returns English for every known key.
     */
    fun save(context: Context, language: UiLanguage) {
        // Assigned before any storage work, so composables reading selected switch language on the
        // next frame; a failed commit below puts the earlier choice back.
        val previousLanguage = selected.value
        selected.value = language
        // Same file name and mode as load, so what is committed here is what load reads back in a
        // later process.
        val prefs = context.getSharedPreferences(STORE, Context.MODE_PRIVATE)
        // Captured before editing, so the failure branch knows what KEY held: null when the device
        // was following the system language, otherwise the previously stored enum name.
        val previous = prefs.getString(KEY, null)
        // apply here is Kotlin's scope function on the Editor, not
        // SharedPreferences.Editor.apply(). Inside the block, remove, putString and commit all act
        // on this one editor instance, and commit is the call that actually writes to storage.
        prefs.edit().apply {
            // SYSTEM is stored as the absence of the key rather than as the string "SYSTEM", so a
            // reset leaves the file as on a fresh install and load keeps its default. Every other
            // value is stored by its enum name. If an enum constant is renamed, a name saved
            // earlier becomes unreadable, and load then falls back to SYSTEM.
            if (language == UiLanguage.SYSTEM) remove(KEY) else putString(KEY, language.name)
            // commit writes synchronously and returns true once the change is persisted, or false
            // when it could not be written. Only the false case enters this block.
            if (!commit()) {
                // Restores the pre-edit value on the same editor, since the failed commit has
                // already changed the preferences in memory: a removal when KEY was absent, the
                // old name otherwise. Example: the stored value was "ENGLISH", the new choice is
                // SYSTEM, and commit returned false, so putString(KEY, "ENGLISH") is committed here
                // before the exception below, and selected goes back as well.
                if (previous == null) remove(KEY) else putString(KEY, previous)
                commit()
                selected.value = previousLanguage
                // error throws IllegalStateException with this message and ends save without a
                // normal return. The message is passed as literal Russian, not through text, so it
                // stays Russian even in English mode.
                error("Не удалось сохранить язык интерфейса")
            }
        }
    }

    /**
     * Decides whether text translates. Because && binds tighter than ||, the expression reads as
     * ENGLISH or (SYSTEM and the device language is not Russian); any other selected value returns
     * false. Locale.getDefault().language is the ISO 639 language code, so ru-RU, ru-KZ and plain
     * ru all count as Russian. Under SYSTEM, de-DE or en-US give English. Reading selected here
     * subscribes a calling composable to selection changes. The default Locale is not snapshot
     * state, so a locale change alone does not trigger recomposition through this method.
     */
    fun isEnglish(context: Context): Boolean =
        selected.value == UiLanguage.ENGLISH || selected.value == UiLanguage.SYSTEM &&
            !Locale.getDefault().language.equals("ru", ignoreCase = true)

    /**
     * Main entry point for UI strings: callers pass the Russian text and get back the string to
     * display. In English mode it looks the text up in english and returns the input when there is
     * no entry; otherwise it returns the input without a lookup. Examples: ENGLISH with "Войти"
     * gives "Sign in". ENGLISH with a string absent from the map gives that same Russian string.
     * SYSTEM on a ru device gives "Войти" unchanged. Text built by formatting or interpolation is
     * translated only if the final string equals a key exactly.
     */
    fun text(context: Context, russian: String): String =
        if (isEnglish(context)) english[russian] ?: russian else russian

    internal fun isRussian(language: UiLanguage, systemLanguage: String): Boolean = when (language) {
        // For example, a locale language of "ru" or "RU" means Russian, and "en" means English.
        UiLanguage.SYSTEM -> systemLanguage.equals("ru", ignoreCase = true)
        UiLanguage.RU -> true
        UiLanguage.ENGLISH -> false
    }

    fun translate(original: String): String {
        return if (isRussian(selected.value, Locale.getDefault().language)) original else translateIntoEnglish(original)
    }

    internal fun translateIntoEnglish(original: String): String =
        english[original] ?: translateDynamic(original) ?: original

    // Translates strings that carry a variable part (numbers, names, error details).
    private fun translateDynamic(value: String): String? {
        // For example, prefix("Слово № 3", "Слово № ", "Word #") gives "Word #3". A source that
        // does not match gives null, so the next rule is tried.
        fun prefix(source: String, from: String, to: String): String? =
            if (source.startsWith(from)) to + source.removePrefix(from) else null

        prefix(value, "Доступно ", "Available: ")?.let { return it }
        prefix(value, "Доступна версия ", "Available version ")?.let { return it }
        prefix(value, "Слово № ", "Word #")?.let { return it }
        prefix(value, "Последняя активность: ", "Last active: ")?.let { return it }
        prefix(value, "Истекает: ", "Expires: ")?.let { return it }
        prefix(value, "Не удалось сохранить Master PIN: ", "Couldn't save Master PIN: ")?.let { return it }
        prefix(value, "Owner Key не подтверждён сервером: ", "The server did not verify the Owner Key: ")?.let { return it }
        prefix(value, "Не удалось проверить Admin Key на сервере: ", "Cannot verify the Admin Key with the server: ")?.let { return it }
        prefix(value, "Не удалось открыть камеру: ", "Couldn't open camera: ")?.let { return it }
        prefix(value, "Ошибка камеры: ", "Camera error: ")?.let { return it }
        prefix(value, "Замена устройства @", "Replace device @")?.let { return it }
        prefix(value, "Неверный PIN. Осталось попыток: ", "Incorrect PIN. Attempts left: ")?.let { return it }

        // The captured part is copied unchanged, so "12 выбрано" becomes "12 selected".
        Regex("^(\\d+) выбрано$").matchEntire(value)?.let {
            return it.groupValues[1] + " selected"
        }
        Regex("^Посмотреть существующие устройства \\((\\d+)\\)$").matchEntire(value)?.let {
            return "Show existing devices (" + it.groupValues[1] + ")"
        }
        Regex("^Удалить @(.*)\\?$").matchEntire(value)?.let {
            return "Delete @" + it.groupValues[1] + "?"
        }
        Regex("^Предупреждений: (\\d+)$").matchEntire(value)?.let {
            return "Warnings: " + it.groupValues[1]
        }
        Regex("^Размер: (\\d+) КБ$").matchEntire(value)?.let {
            return "Size: " + it.groupValues[1] + " KB"
        }
        Regex("^(\\d+) КБ · JPEG · локальная камера Solsano$").matchEntire(value)?.let {
            return it.groupValues[1] + " KB · JPEG · Solsano camera"
        }
        Regex("^🔒 E2EE • устройств собеседника: (\\d+)$").matchEntire(value)?.let {
            return "🔒 E2EE • contact devices: " + it.groupValues[1]
        }
        // The mode names are already English and are kept, so "High — 30 сек." becomes "High — 30
        // seconds".
        Regex("^(Balanced|High|Maximum) — (\\d+) сек\\.$").matchEntire(value)?.let {
            return it.groupValues[1] + " — " + it.groupValues[2] + " seconds"
        }
        Regex("^(Balanced|High|Maximum) · (\\d+) сек\\., High Security$").matchEntire(value)?.let {
            return it.groupValues[1] + " · " + it.groupValues[2] + " sec, High Security"
        }
        if (value.startsWith("Требует внимания: офлайн дольше установленного лимита ")) {
            // Text after "лимита" is appended unchanged, and its leading space separates it from
            // "allowed".
            return "Attention: offline longer than allowed" + value.substringAfter("лимита")
        }
        // Returning null makes translateIntoEnglish return the original text.
        return null
    }
}

/** The languages the UI offers; visibleName is what the language pane and the settings card show. */
enum class UiLanguage(val visibleName: String) {
    SYSTEM("Как в системе"),
    RU("Русский"),
    ENGLISH("English"),
}
