/*
 * Tells the super-machine that the sync finished, by sending SyncComplete with fixed flags.
 */
package com.evrinor.memento.client.common.statemachine.memento_user

suspend fun MementoUserSubMachine.syncComplete(operationId: UInt) {
    superMachine.process(SyncComplete(operationId, false, true))
}
