package com.evrinor.common.statemachine

/**
 * A submachine state that tracks its operations.
 */
interface HasOperations<OPERATION : OperationDescription, SELF : HasOperations<OPERATION, SELF>> {
    val operations: SubMachineOperationTracking<OPERATION>

    /**
     * Returns a copy of this state with [newOperations] in place of [operations].
     */
    fun updateOperations(newOperations: SubMachineOperationTracking<*>): SELF
}
