package com.evrinor.common.statemachine

/**
 * Thrown when an operation id is not among the running operations.
 */
class OperationDoesNotExistException(message: String) : RuntimeException(message)
