/*
 * Turns a user's remove request into an event for the super machine.
 */
package com.evrinor.memento.client.common.statemachine.storage

suspend fun UserFileStorageSubMachine.requestRemoveStorage(storageId: String) {
    superMachine.process(UserRequestedRemoveStorage(storageId))
}
