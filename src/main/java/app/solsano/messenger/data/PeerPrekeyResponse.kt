/*
 * Wraps a list of PeerPrekeyDevice entries, one per device; the list may be empty.
 */
package app.solsano.messenger.data

data class PeerPrekeyResponse(val devices: List<PeerPrekeyDevice>)
