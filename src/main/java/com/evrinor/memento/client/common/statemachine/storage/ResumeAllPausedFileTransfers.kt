/*
 * Sends the ResumeAllPausedTransfers event to superMachine, suspending until its process call
 * returns.
 */
package com.evrinor.memento.client.common.statemachine.storage

import com.evrinor.common.statemachine.ResumeAllPausedTransfers

internal suspend fun UserFileStorageSubMachine.resumeAllPausedFileTransfers() {
    superMachine.process(ResumeAllPausedTransfers)
}
