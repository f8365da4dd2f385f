/*
 * Three unlock modes as a plain enum with no attached data.
 */
package app.solsano.messenger.security

enum class UnlockModeV2 { NONE, NORMAL, ADMIN }
