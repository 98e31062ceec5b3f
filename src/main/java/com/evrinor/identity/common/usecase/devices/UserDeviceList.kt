/*
 * Serializable Transmittable value pairing a required, non-null device list with an unsigned
 * device limit.
 */
package com.evrinor.identity.common.usecase.devices

import com.evrinor.common.model.crypto.Device
import com.evrinor.common.model.general.Transmittable
import kotlinx.serialization.Serializable

@Serializable
data class UserDeviceList(
    val devices: List<Device>,
    val deviceLimit: UInt
) : Transmittable
