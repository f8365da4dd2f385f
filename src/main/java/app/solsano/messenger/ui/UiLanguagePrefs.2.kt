/*
 * Keeps the user's chosen UI language in shared preferences and in Compose state, and turns
 * Russian source strings into English when the effective language is not Russian. initialize loads
 * the saved choice once, and update stores a new one. translate picks the language from the
 * selection, or from the default locale for SYSTEM. It then tries the english table, then the
 * pattern rules, and falls back to the original text.
 */
package app.solsano.messenger.ui

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.Locale

object UiLanguagePrefs {
    private const val file = "solsano_appearance"
    private const val key = "ui_language_v1"
    /**
     * Set only after the saved value is applied, so preferences are read at most once per process.
     */
    private var loaded = false

    /**
     * Held as Compose state, so composables that read it recompose when update changes the
     * language.
     */
    var selected by mutableStateOf(UiLanguage.SYSTEM)
        private set

    fun initialize(context: Context) {
        if (loaded) return
        synchronized(this) {
            if (loaded) return
            val saved = context.applicationContext
                .getSharedPreferences(file, Context.MODE_PRIVATE)
                .getString(key, UiLanguage.SYSTEM.name)
            // An unknown stored name falls back to SYSTEM instead of failing.
            selected = UiLanguage.entries.firstOrNull { it.name == saved } ?: UiLanguage.SYSTEM
            loaded = true
        }
    }

    fun update(context: Context, language: UiLanguage) {
        // Marks the object as loaded first, so a later initialize call cannot overwrite the
        // selected value set below.
        initialize(context)
        context.applicationContext
            .getSharedPreferences(file, Context.MODE_PRIVATE)
            .edit()
            .putString(key, language.name)
            .apply()
        // selected changes immediately, even though apply writes to disk asynchronously.
        selected = language
    }

    internal fun isRussian(language: UiLanguage, systemLanguage: String): Boolean = when (language) {
        // For example, a locale language of "ru" or "RU" means Russian, and "en" means English.
        UiLanguage.SYSTEM -> systemLanguage.equals("ru", ignoreCase = true)
        UiLanguage.RU -> true
        UiLanguage.EN -> false
    }

    fun translate(original: String): String {
        return if (isRussian(selected, Locale.getDefault().language)) original else translateIntoEnglish(original)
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
