/*
 * Fetches storage info and reports it as GettingStorageInfoSuccess, tagged with the operation id
 * and the action's storage id.
 */
package com.evrinor.memento.client.common.statemachine.storage

import com.evrinor.memento.common.components.StorageController

suspend fun UserFileStorageSubMachine.loadStorageInfo(
    action: FileStorageAction,
    operationId: UInt,
    storageController: StorageController?
) {
    // A null controller throws NullPointerException here.
    val storageInfo = storageController!!.getStorageInfo()
    superMachine.process(GettingStorageInfoSuccess(operationId, (action as GetStorageInfo).storageId, storageInfo))
}
