package com.evrinor.common.statemachine

/**
 * Restart all the paused data transfers
 */
data object ResumeAllPausedTransfers : OperationAction()
