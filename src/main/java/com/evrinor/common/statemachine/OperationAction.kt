package com.evrinor.common.statemachine

/**
 * Base for actions that refer to operations.
 */

sealed class OperationAction : Action()
