/*
 * Outcomes of classifyEnrollmentQr; INVALID is the fallback for anything not recognised.
 */
package app.solsano.messenger.ui

enum class EnrollmentQrKind {
    INVITATION,
    CREATE_SERVER,
    DEVICE_REPLACE,
    UNSUPPORTED_LEGACY,
    INVALID,
}
