/*
 * Serializable action that pairs a deviceId with the newName meant for that device.
 */
package com.evrinor.identity.client.common.statemachine

import com.evrinor.common.model.user.DeviceId
import kotlinx.serialization.Serializable

@Serializable
data class RenameDevice(
    val deviceId: DeviceId,
    val newName: String
) : IdentityDeviceOperationAction()
