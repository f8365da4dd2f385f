/*
 * Click handler that asks the view model to revoke one pending device by its id.
 */
package app.solsano.messenger.ui

import app.solsano.messenger.data.DeviceListItem

/**
 * Отзывает ожидающее устройство по его идентификатору.
 */
internal class RevokeDeviceAction(
    private val vm: AppViewModel,
    private val d: DeviceListItem,
) : Function0<Unit> {

    /**
     * vm and d are fixed at construction, so every call revokes that same device.
     */
    override fun invoke() {
        vm.revokePendingDevice(d.device_id)
    }
}
