package com.evrinor.common.statemachine

/**
 * Handle cancellation of [OperationDescription]
 *
 * @param operationId integer describing id of operation to cancel.
 */
data class CancelOperation(val operationId: UInt) : OperationAction()
