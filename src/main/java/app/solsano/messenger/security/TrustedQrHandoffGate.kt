/*
 * One-shot flag: arm sets it, consume returns and clears it, so a second consume yields false.
 */
package app.solsano.messenger.security

internal class TrustedQrHandoffGate {
    private var armed = false

    fun arm() {
        armed = true
    }

    /** Returns whether the gate was armed and disarms it in the same step. */
    fun consume(): Boolean = armed.also { armed = false }

    fun cancel() {
        armed = false
    }
}
