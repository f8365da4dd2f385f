/*
 * The result is true when either the global setting or this chat's setting is on.
 */
package app.solsano.messenger.security

object HighSecurityPolicy {
    fun effective(global:Boolean, chatProtected:Boolean):Boolean = global || chatProtected
}
