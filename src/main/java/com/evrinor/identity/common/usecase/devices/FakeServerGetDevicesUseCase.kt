/*
 * Answers for any user id with an empty device list and a limit of 8, and the same 8 when asked
 * for the limit alone.
 */
package com.evrinor.identity.common.usecase.devices

import com.evrinor.common.model.user.EvriNorUserId

class FakeServerGetDevicesUseCase : GetDevicesUseCase.GetDevicesUseCaseServer {
    override fun provideDevicesForUser(userId: EvriNorUserId): UserDeviceList {
        return UserDeviceList(emptyList(), 8u)
    }

    override fun provideDevicesLimitForUser(userId: EvriNorUserId): UserDeviceLimit {
        return UserDeviceLimit(8u)
    }
}
