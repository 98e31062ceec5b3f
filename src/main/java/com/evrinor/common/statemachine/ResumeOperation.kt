package com.evrinor.common.statemachine

/**
 * Requesting resume of an ongoing operation
 *
 * @param operationId uinteger id of the operation
 * @param resumedFromProgressCardItem Boolean, indicating whether the resume was initiated with click on progressCardItem, or by button press
 */
data class ResumeOperation(val operationId: UInt, val resumedFromProgressCardItem: Boolean = false) : OperationAction()
