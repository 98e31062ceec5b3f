/*
 * Serializable device-operation action with a required unsigned limit and an optional device list,
 * null by default.
 */
package com.evrinor.identity.client.common.statemachine

import com.evrinor.common.model.crypto.Device
import com.evrinor.generated.serialization.versioned.evrinor_common.DeviceDataModelMarkerSerializer
import kotlinx.serialization.Serializable

/**
 * Each list element is encoded with DeviceDataModelMarkerSerializer through the type-argument
 * annotation.
 */
@Serializable
data class GetUsersDevicesLimitSuccess(
    val devices : List<@Serializable(DeviceDataModelMarkerSerializer::class) Device>? = null,
    val deviceLimit : UInt,
) : IdentityDeviceOperationAction()
