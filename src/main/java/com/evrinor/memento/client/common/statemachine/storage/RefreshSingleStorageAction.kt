/*
 * Builds a coroutine block that asks the super machine to refresh one storage, identified by the
 * controller's storageId.
 */
package com.evrinor.memento.client.common.statemachine.storage

import com.evrinor.memento.common.components.StorageController
import kotlinx.coroutines.CoroutineScope

fun UserFileStorageSubMachine.refreshSingleStorageAction(storageController: StorageController): suspend CoroutineScope.() -> Unit =
    {
        superMachine.process(
            UserRefreshedSingleStorage(
                storageController.storageId
            )
        )
    }
