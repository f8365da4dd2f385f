/*
 * Declares an empty interface with no members.
 */
package app.solsano.messenger.security

interface E2eeEngine
