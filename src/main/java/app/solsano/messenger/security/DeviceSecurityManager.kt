/*
 * Gathers security state for a peer's devices and manages the user's own device list, combining
 * server calls through the api with three local stores. inspectPeer pairs each device's prekey
 * signature check with the trust store's decision. trustReplacement accepts a new identity key for
 * one device and drops that device's stored sessions.
 */
package app.solsano.messenger.security

import android.content.Context
import app.solsano.messenger.data.DeviceListItem
import app.solsano.messenger.data.GenericResponse
import app.solsano.messenger.data.PeerPrekeyDevice
import app.solsano.messenger.data.RevokeDeviceRequest
import app.solsano.messenger.data.SConnectApi

class DeviceSecurityManager(context: Context, private val api: SConnectApi) {
    private val trust                   = IdentityTrustStore(context)
    private val own                     = DeviceIdentityStore(context)
    private val sessions                = SessionStoreCrypto(context)

    suspend fun inspectPeer(userId: String): List<PeerDeviceSecurity> {
        // Produces one result per device the server returns, in server order; an empty device list
        // gives an empty result.
        val prekeys = api.peerPrekeys(userId).devices
        return prekeys.map { device ->
            val signatureValid = CryptoPrimitives.verify(
                device.identity_key,
                device.signed_prekey,
                device.signed_prekey_signature
            )
            val decision = trust.evaluate(device.device_id, device.identity_key)
            PeerDeviceSecurity(
                device.device_id,
                signatureValid,
                decision.changed,
                decision.firstSeen,
                decision.fingerprint
            )
        }
    }

    suspend fun ownDevices(myAddress: String): Pair<String, List<DeviceListItem>> {
        val meId = api.findUser(myAddress).user_id
        return meId to api.devices(meId).devices
    }

    suspend fun revokeOwnDevice(deviceId: String): GenericResponse =
        api.revokeDevice(RevokeDeviceRequest(deviceId))

    fun currentDeviceId(): String = own.getOrCreate().deviceId

    fun trustReplacement(device: PeerPrekeyDevice) {
        trust.trustReplacement(device.device_id, device.identity_key)
        // Sessions are deleted only after the new key is trusted, so later messaging with this
        // device does not reuse the sessions kept under the old key.
        sessions.delete(device.device_id)
        sessions.deleteV4(device.device_id)
    }
}
