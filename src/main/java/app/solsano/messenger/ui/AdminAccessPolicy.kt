/*
 * Decides whether key enrollment is needed from the server and device key flags.
 */
package app.solsano.messenger.ui

object AdminAccessPolicy {
    fun needsEnrollment(
        serverKeyActive: Boolean?,
        currentDeviceKeyAvailable: Boolean?,
    ): Boolean? {
        // Either flag unknown yields null rather than false.
        if (serverKeyActive == null || currentDeviceKeyAvailable == null) return null
        // Example: active server key but no device key gives true.
        return !serverKeyActive || !currentDeviceKeyAvailable
    }
}
