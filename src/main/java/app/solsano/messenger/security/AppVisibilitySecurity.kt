/*
 * Holds process-wide signals that the UI can observe. One is a lock-request counter and one is a
 * privacy-cover flag, and a gate tracks the app's own QR scanner handoff. Arming, consuming and
 * cancelling that gate are synchronized on the object.
 */
package app.solsano.messenger.security

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Process-wide, memory-only security signals.
 */
object AppVisibilitySecurity {
    /** Counter incremented on each lock request. */
    private val _lockRequests = MutableStateFlow(0L)
    val lockRequests: StateFlow<Long> = _lockRequests
    /** Whether app content should be covered. */
    private val _privacyCover = MutableStateFlow(false)
    val privacyCover: StateFlow<Boolean> = _privacyCover
    private val trustedQr = TrustedQrHandoffGate()

    @Synchronized
    fun requireLock() {
        // A counter is used because StateFlow does not emit a value equal to the current one, so
        // every request must change the value.
        _lockRequests.value = _lockRequests.value + 1L
    }

    fun concealContent() {
        _privacyCover.value = true
    }

    fun restoreContent() {
        _privacyCover.value = false
    }

    @Synchronized
    fun expectOwnQrScanner() {
        trustedQr.arm()
    }

    @Synchronized
    fun consumeOwnQrScannerHandoff(): Boolean =
        trustedQr.consume()

    @Synchronized
    fun cancelOwnQrScannerHandoff() {
        trustedQr.cancel()
    }
}
