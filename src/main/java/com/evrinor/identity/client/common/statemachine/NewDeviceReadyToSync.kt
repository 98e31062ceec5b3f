/*
 * Serializable action in the new-device flow that carries one Device.
 */
package com.evrinor.identity.client.common.statemachine

import com.evrinor.common.model.crypto.Device
import com.evrinor.generated.serialization.versioned.evrinor_common.DeviceDataModelMarkerSerializer
import kotlinx.serialization.Serializable

@Serializable
data class NewDeviceReadyToSync(
    @Serializable(with = DeviceDataModelMarkerSerializer::class)
    val device: Device
): IdentityAddingNewDeviceAction()
