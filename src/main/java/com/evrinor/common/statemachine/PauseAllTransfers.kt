package com.evrinor.common.statemachine

/**
 * Pause all active data transfers
 */
data object PauseAllTransfers : OperationAction()
