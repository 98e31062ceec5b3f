package com.evrinor.common.statemachine

/**
 * Requesting pausing an ongoing operation
 * @param operationId uinteger id of the operation
 * @param isUserInitiated Boolean, indicating whether the pause was user initiated
 */
data class PauseOperation(val operationId: UInt, val isUserInitiated: Boolean = true) :
    OperationAction()
