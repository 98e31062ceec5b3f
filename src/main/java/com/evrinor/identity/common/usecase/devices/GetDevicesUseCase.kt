/*
 * Defines the two sides of the device-list query. The client asks, through suspend calls, for its
 * own devices and its device limit. The server answers the same two questions for an explicit user
 * id. A sealed, serializable exception type covers the failures.
 */
package com.evrinor.identity.common.usecase.devices

import com.evrinor.common.architecture.ClientUseCase
import com.evrinor.common.architecture.ServerUseCase
import com.evrinor.common.architecture.UseCase
import com.evrinor.common.model.UseCaseException
import com.evrinor.common.model.user.EvriNorUserId
import kotlinx.serialization.Serializable

object GetDevicesUseCase : UseCase {
    interface GetDevicesUseCaseClient : ClientUseCase {
        suspend fun requestDeviceList(): UserDeviceList
        suspend fun requestDevicesLimit(): UserDeviceLimit
    }

    interface GetDevicesUseCaseServer : ServerUseCase {
        fun provideDevicesForUser(userId: EvriNorUserId): UserDeviceList
        fun provideDevicesLimitForUser(userId: EvriNorUserId): UserDeviceLimit
    }

    @Serializable
    sealed class GetDevicesUseCaseExceptions(override val message: String) : UseCaseException() {
    }
    /**
     * Carries a fixed message and holds no user id, so the missing user is not named in it.
     */
    @Serializable
    class UserDoesntExist: GetDevicesUseCaseExceptions("User doesnt exist")
}
