/*
 * Fake devices client that answers from a fixed device list with a hardcoded limit of 8 and makes
 * no remote calls.
 */
package com.evrinor.identity.common.usecase.devices

import com.evrinor.common.model.crypto.Device

class FakeClientGetDevicesUseCase(
    private val devices: List<Device>
) : GetDevicesUseCase.GetDevicesUseCaseClient {
    override suspend fun requestDeviceList(): UserDeviceList {
        return UserDeviceList(
            devices,
            8u
        )
    }

    override suspend fun requestDevicesLimit(): UserDeviceLimit {
        // Above 8 devices the limit reply omits the list; for example, 9 devices gives
        // UserDeviceLimit(8u) alone, while 3 devices are passed along with the limit.
        return if (devices.size > 8) {
            UserDeviceLimit(8u)
        } else {
            UserDeviceLimit(
                8u,
                devices
            )
        }
    }

}
