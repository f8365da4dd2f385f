/*
 * Lock policies carrying seconds and a title; fromStored maps unknown or null stored names to
 * BALANCED.
 */
package app.solsano.messenger.security

enum class SmartLockPolicy(
    val seconds: Int,
    val title: String,
) {
    BALANCED(30, "Balanced"),
    HIGH(10, "High"),
    MAXIMUM(0, "Maximum");

    companion object {
        fun fromStored(value: String?): SmartLockPolicy =
            entries.firstOrNull { it.name == value } ?: BALANCED
    }
}
