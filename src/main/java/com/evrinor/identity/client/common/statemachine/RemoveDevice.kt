/*
 * Serializable IdentityDeviceOperationAction that carries a single DeviceId, and data-class
 * equality compares only that id.
 */
package com.evrinor.identity.client.common.statemachine

import com.evrinor.common.model.user.DeviceId
import kotlinx.serialization.Serializable

@Serializable
data class RemoveDevice(val deviceId: DeviceId) : IdentityDeviceOperationAction()
