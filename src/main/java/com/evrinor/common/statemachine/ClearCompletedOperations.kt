package com.evrinor.common.statemachine

/**
 * Clear the completed operations and ad hoc notifications.
 */
data object ClearCompletedOperations : OperationAction()
