/*
 * Serializable IdentityDeviceOperationAction carrying only an unsigned operation id, with no
 * reason field.
 */
package com.evrinor.identity.client.common.statemachine

import kotlinx.serialization.Serializable

@Serializable
data class RemoveDeviceSuccess(val operationId: UInt) : IdentityDeviceOperationAction()
