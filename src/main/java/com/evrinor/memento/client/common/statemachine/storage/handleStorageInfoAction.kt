/*
 * Runs loadStorageInfo through handleTokenExceptions with the action and operationId; no success
 * or failure callbacks are supplied here.
 */
package com.evrinor.memento.client.common.statemachine.storage

import com.evrinor.memento.common.components.StorageController

suspend fun UserFileStorageSubMachine.handleStorageInfoAction(
    action: FileStorageAction,
    operationId: UInt,
    storageController: StorageController?
) {
    handleTokenExceptions(
        action, operationId,
        operation = {
            loadStorageInfo(action, operationId, storageController)
        }
    )
}
