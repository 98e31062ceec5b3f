/*
 * Serializable IdentityDeviceOperationAction pairing an unsigned operation id with an optional
 * failure reason that is null when omitted.
 */
package com.evrinor.identity.client.common.statemachine

import kotlinx.serialization.Serializable

@Serializable
data class RemoveDeviceFailure(val operationId: UInt, val failureReason: String? = null) : IdentityDeviceOperationAction()
