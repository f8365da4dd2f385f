/*
 * Declares four entry modes; because the enum is private, only this file can use it.
 */
package app.solsano.messenger.ui

private enum class EntryMode { LOGIN, JOIN, REPLACE, CREATE }
