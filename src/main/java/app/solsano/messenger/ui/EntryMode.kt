/*
 * Declares four entry modes; internal, so the entry screen and PendingEnrollmentQr share it.
 */
package app.solsano.messenger.ui

internal enum class EntryMode { LOGIN, JOIN, REPLACE, CREATE }
