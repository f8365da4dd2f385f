/*
 * Decides whether a finished voice recording may be sent: every status flag must allow it, and
 * duration and size must fall within the limits.
 */
package app.solsano.messenger.ui

object VoiceRecordingPolicy {
    const val MAX_BYTES = 450_000
    const val MAX_DURATION_MS = 120_000L
    const val MIN_DURATION_MS = 450L

    /**
     * Duration is half-open, from 450 ms inclusive up to 120000 ms exclusive, so a recording of
     * exactly 120000 ms fails. A zero-byte recording also fails.
     */
    fun canSend(
        durationMs: Long,
        byteCount: Int,
        userReleasedToSend: Boolean,
        recorderStoppedNormally: Boolean,
        limitReported: Boolean,
        stillAuthorized: Boolean,
    ): Boolean = userReleasedToSend &&
        recorderStoppedNormally &&
        !limitReported &&
        stillAuthorized &&
        durationMs >= MIN_DURATION_MS &&
        durationMs < MAX_DURATION_MS &&
        byteCount in 1..MAX_BYTES
}
