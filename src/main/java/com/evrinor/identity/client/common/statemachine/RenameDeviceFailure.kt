/*
 * Action holding an operationId and an optional failureReason, which defaults to null.
 */
package com.evrinor.identity.client.common.statemachine

data class RenameDeviceFailure(
    val operationId: UInt,
    val failureReason: String? = null
) : IdentityDeviceOperationAction()
