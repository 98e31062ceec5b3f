/*
 * Serializable device-operation action that carries a user's devices, a device limit and an
 * operation id.
 */
package com.evrinor.identity.client.common.statemachine

import com.evrinor.common.model.crypto.Device
import com.evrinor.generated.serialization.versioned.evrinor_common.DeviceDataModelMarkerSerializer
import kotlinx.serialization.Serializable

/**
 * Each Device goes through DeviceDataModelMarkerSerializer; devices defaults to null when absent.
 */
@Serializable
data class GetUsersDevicesSuccess(
    val devices: List<@Serializable(with = DeviceDataModelMarkerSerializer::class) Device>? = null,
    val deviceLimit: UInt,
    val operationId: UInt
) : IdentityDeviceOperationAction()
