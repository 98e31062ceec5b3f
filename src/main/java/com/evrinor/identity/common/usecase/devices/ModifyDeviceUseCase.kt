package com.evrinor.identity.common.usecase.devices

import com.evrinor.common.architecture.ClientUseCase
import com.evrinor.common.architecture.ServerUseCase
import com.evrinor.common.architecture.UseCase
import com.evrinor.common.model.crypto.Device
import com.evrinor.common.model.user.DeviceId
import com.evrinor.common.model.user.EvriNorUserId

/**
 * Renaming and removing a device of the user. The client acts for its own user; the server is told
 * whose device it is. Failures are the AddDeviceUseCase exceptions (DeviceDoesntExist).
 */
object ModifyDeviceUseCase : UseCase {
    interface ModifyDeviceUseCaseClient : ClientUseCase {
        /**
         * newName is stored as given; the client sends it encrypted under the sync key.
         */
        suspend fun renameDevice(deviceId: DeviceId, newName: String): Device
        suspend fun removeDevice(deviceId: DeviceId)
    }

    interface ModifyDeviceUseCaseServer : ServerUseCase {
        fun renameDevice(userId: EvriNorUserId, deviceId: DeviceId, newName: String): Device
        fun removeDevice(userId: EvriNorUserId, deviceId: DeviceId)
    }
}
