/*
 * Serializable result action sent after a device is registered and stored; the handler completes
 * operationId as a success and records device as the current device.
 */
package com.evrinor.identity.client.common.statemachine

import com.evrinor.common.model.crypto.Device
import com.evrinor.generated.serialization.versioned.evrinor_common.DeviceDataModelMarkerSerializer
import kotlinx.serialization.Serializable

@Serializable
data class InitialDeviceSuccessfullyRegistered(
    val operationId: UInt,
    @Serializable(with = DeviceDataModelMarkerSerializer::class)
    val device: Device
) : IdentityRegistrationAction()
