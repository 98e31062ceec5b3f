/*
 * Stateless singleton action in the adding-new-device state machine; it carries no data.
 */
package com.evrinor.identity.client.common.statemachine

import kotlinx.serialization.Serializable

@Serializable
object AdderSideStartAddingDeviceUsingExchangePoint: IdentityAddingNewDeviceAction()
