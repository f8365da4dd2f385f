/*
 * Turns the persisted appearance mode into a dark or light decision and wraps content in a
 * Material 3 theme using one of two fixed color schemes. isSolsanoDark loads preferences from the
 * current context, maps DARK and LIGHT directly, and maps SYSTEM to the device setting. Because
 * selected is Compose state, a change made through AppearancePreferences.update recomposes callers
 * and swaps the scheme.
 */
package app.solsano.messenger.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext

/**
 * Color roles not set here keep the darkColorScheme defaults; the same holds for LightColors.
 */
private val DarkColors: ColorScheme = darkColorScheme(
    primary = Color(0xFF24B8ED),
    onPrimary = Color(0xFF001A2B),
    secondary = Color(0xFF73D9F4),
    onSecondary = Color(0xFF09202F),
    background = Color(0xFF071323),
    surface = Color(0xFF09192C),
    onSurface = Color(0xFFF0F7FF),
    surfaceVariant = Color(0xFF192B43),
    onSurfaceVariant = Color(0xFFA5BDD1),
    outline = Color(0xFF506881),
    surfaceContainer = Color(0xFF112238)
)

private val LightColors: ColorScheme = lightColorScheme(
    primary = Color(0xFF007DA9),
    onPrimary = Color.White,
    secondary = Color(0xFF046E92),
    onSecondary = Color.White,
    background = Color(0xFFF6F9FC),
    surface = Color.White,
    onSurface = Color(0xFF0B2031),
    surfaceVariant = Color(0xFFE7F0F8),
    onSurfaceVariant = Color(0xFF4C6174),
    outline = Color(0xFF849BAD),
    surfaceContainer = Color(0xFFEBF3FA)
)

@Composable
fun isSolsanoDark(): Boolean {
    val context = LocalContext.current
    // After the first load this is only a flag check, so calling it on every composition is cheap.
    AppearancePreferences.initialize(context)
    // Read before the branch so it is called on every composition, whatever the mode.
    val systemDark = isSystemInDarkTheme()
    return when (AppearancePreferences.selected) {
        AppearanceMode.DARK -> true
        AppearanceMode.LIGHT -> false
        AppearanceMode.SYSTEM -> systemDark
    }
}

/**
 * Recomposes with the other scheme when the stored mode changes or, under SYSTEM, when the device
 * setting changes.
 */
@Composable
fun SConnectTheme(content: @Composable () -> Unit) {
    val dark = isSolsanoDark()

    MaterialTheme(
        colorScheme = if (dark) DarkColors else LightColors,
        content = content
    )
}
