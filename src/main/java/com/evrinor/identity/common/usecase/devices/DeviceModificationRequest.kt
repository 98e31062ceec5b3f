/*
 * Serializable request body that carries only a device's new name.
 */
package com.evrinor.identity.common.usecase.devices

import kotlinx.serialization.Serializable

@Serializable
data class DeviceModificationRequest(val newName: String)
