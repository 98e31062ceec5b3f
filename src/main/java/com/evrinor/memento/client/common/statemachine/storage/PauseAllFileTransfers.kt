/*
 * Hands the PauseAllTransfers event to superMachine as a suspending process call.
 */
package com.evrinor.memento.client.common.statemachine.storage

import com.evrinor.common.statemachine.PauseAllTransfers

internal suspend fun UserFileStorageSubMachine.pauseAllFileTransfers() {
    superMachine.process(PauseAllTransfers)
}
