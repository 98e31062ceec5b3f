/*
 * Serializable device-operation action with no payload, declared as a single object.
 */
package com.evrinor.identity.client.common.statemachine

import kotlinx.serialization.Serializable

@Serializable
object RequestNewTicket : IdentityDeviceOperationAction()
