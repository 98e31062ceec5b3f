package com.evrinor.common.statemachine

/**
 * Action for marking operation as paused
 * @param operationId integer describing id of operation
 */
data class OperationPaused(val operationId: UInt) : OperationAction()
