/*
 * Serializable registration action that holds a connector code and a device name.
 */
package com.evrinor.identity.client.common.statemachine

import kotlinx.serialization.Serializable

@Serializable
internal data class ClaimConnectorCode(
    val connectorCode: String,
    val deviceName: String
): IdentityRegistrationAction()
