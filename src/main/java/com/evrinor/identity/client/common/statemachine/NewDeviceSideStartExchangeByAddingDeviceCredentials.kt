/*
 * Serializable new-device action holding two plain strings: an exchange point code and a device
 * name.
 */
package com.evrinor.identity.client.common.statemachine

import kotlinx.serialization.Serializable

@Serializable
data class NewDeviceSideStartExchangeByAddingDeviceCredentials(
    val exchangePointCode: String,
    val newDeviceName: String
): IdentityAddingNewDeviceAction()
