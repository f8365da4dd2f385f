/*
 * Three appearance choices; preferences persist the constant name, never the label text.
 */
package app.solsano.messenger.ui.theme

enum class AppearanceMode(val label: String) {
    DARK("Тёмная"),
    LIGHT("Светлая"),
    SYSTEM("Как в Android")
}
