/*
 * Serializable request carrying the device that registers a user and the request time.
 */
package com.evrinor.memento.common.usecase.user

import com.evrinor.common.model.crypto.Device
import com.evrinor.generated.serialization.versioned.evrinor_common.DeviceDataModelMarkerSerializer
import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/**
 * The device is encoded by the named marker serializer rather than the default one for Device.
 */
@Serializable
data class MementoUserCreationRequest(
    @Serializable(with = DeviceDataModelMarkerSerializer::class)
    val registrationDevice: Device,
    val time: Instant
)
