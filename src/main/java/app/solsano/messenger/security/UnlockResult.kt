/*
 * Six possible unlock outcomes as a plain enum without attached data.
 */
package app.solsano.messenger.security

enum class UnlockResult { OK, MASTER, MASTER_REQUIRES_NORMAL, DURESS, WRONG, WIPED }
