/*
 * Holds the chosen appearance mode in Compose state, backed by a private SharedPreferences store.
 * initialize reads the stored name once per process behind a double-checked flag, and update loads
 * first, then writes the name asynchronously with apply and sets the state so observing
 * composables recompose.
 */
package app.solsano.messenger.ui.theme

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

object AppearancePreferences {
    private const val STORE = "solsano_appearance"
    private const val KEY = "mode_v1"

    /**
     * Stays DARK until initialize has run.
     */
    var selected by mutableStateOf(AppearanceMode.DARK)
        private set

    private var loaded = false

    fun initialize(context: Context) {
        if (loaded) return
        synchronized(this) {
            if (loaded) return
            val raw = context.applicationContext
                .getSharedPreferences(STORE, Context.MODE_PRIVATE)
                .getString(KEY, AppearanceMode.DARK.name)
            // A missing or unrecognised stored name falls back to DARK, e.g. "SYSTEM" maps to
            // SYSTEM but "FOO" gives DARK.
            selected = AppearanceMode.entries.firstOrNull { it.name == raw }
                ?: AppearanceMode.DARK
            loaded = true
        }
    }

    fun update(context: Context, value: AppearanceMode) {
        initialize(context)
        context.applicationContext
            .getSharedPreferences(STORE, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY, value.name)
            .apply()
        selected = value
    }
}
