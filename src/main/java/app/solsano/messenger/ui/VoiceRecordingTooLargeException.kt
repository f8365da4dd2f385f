/*
 * Exception with a fixed message reporting a voice attachment above the size limit.
 */
package app.solsano.messenger.ui

class VoiceRecordingTooLargeException : Exception("Voice attachment is larger than 450 KB")
