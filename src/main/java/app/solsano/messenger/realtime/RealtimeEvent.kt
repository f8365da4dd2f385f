/*
 * One realtime frame as RealtimeClient sorts it by its "type" field; each event carries the
 * frame's JSON text for the receiver to read.
 */
package app.solsano.messenger.realtime

sealed class RealtimeEvent {
    abstract val json: String

    /** The socket opened, or a frame of no known type arrived. */
    data class Hello(override val json: String) : RealtimeEvent()
    data class Message(override val json: String) : RealtimeEvent()
    data class Receipt(override val json: String) : RealtimeEvent()
    data class Revoked(override val json: String) : RealtimeEvent()
    /** Also sent by the client itself when the server closes with code 4409. */
    data class DeviceRevoked(override val json: String) : RealtimeEvent()
    data class SecurityNotice(override val json: String) : RealtimeEvent()
}
