/*
 * Re-sends a storage action to the super machine for another try.
 */
package com.evrinor.memento.client.common.statemachine.storage

internal suspend fun UserFileStorageSubMachine.retryStorageAction(storageAction: StorageAction) {
    superMachine.process(storageAction)
}
