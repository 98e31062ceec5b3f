/*
 * Action holding only an operationId, with no reason field unlike the failure action.
 */
package com.evrinor.identity.client.common.statemachine

data class RenameDeviceSuccess(
    val operationId: UInt
) : IdentityDeviceOperationAction()
