/*
 * Emits Unit on the service's device-list flow so collectors can react.
 */
package com.vallaria.messenger.nativeapp.socket

class DeviceListUpdated(
    private val service: SocketService
) {
    suspend operator fun invoke() {
        service._deviceListUpdated.emit(Unit)
    }
}
