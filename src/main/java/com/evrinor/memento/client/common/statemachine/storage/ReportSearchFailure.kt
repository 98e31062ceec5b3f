/*
 * Turns a search error into a SearchFailure event carrying the action's search term and the
 * controller's storageId. A null exception message becomes "Unknown exception".
 */
package com.evrinor.memento.client.common.statemachine.storage

import com.evrinor.memento.common.components.StorageController

suspend inline fun UserFileStorageSubMachine.reportSearchFailure(
    action: FileStorageAction,
    storageController: StorageController,
    exception: Exception,
) {
    superMachine.process(
        SearchFailure(
            (action as UserRequestedSearch).searchTerm,
            storageController.storageId,
            exception.message ?: "Unknown exception"
        )
    )
}
