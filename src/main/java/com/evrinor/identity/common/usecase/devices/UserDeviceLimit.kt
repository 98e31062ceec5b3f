/*
 * Serializable Transmittable value holding an unsigned device limit and an optional device list
 * that defaults to null.
 */
package com.evrinor.identity.common.usecase.devices

import com.evrinor.common.model.crypto.Device
import com.evrinor.common.model.general.Transmittable
import kotlinx.serialization.Serializable

@Serializable
data class UserDeviceLimit(val limit:UInt, val devices: List<Device>? = null): Transmittable
