package com.evrinor.memento.client.common.statemachine.storage

import com.evrinor.memento.common.components.StorageController
import kotlinx.coroutines.CoroutineScope

class StorageActionBody(
    private val fileStorageAction: FileStorageAction,
    private val storageId: String,
    private val substate: UserFileStorageState,
    private val root: PresentableFileItemNode,
    private val localStorageController: StorageController?
) : suspend (UserFileStorageSubMachine, CoroutineScope) -> Unit {
    override suspend operator fun invoke(
        subMachine: UserFileStorageSubMachine,
        scope: CoroutineScope
    ) {
        // Any action other than UserRefreshedSingleStorage throws ClassCastException here.
        // Refresh, finish and open-node collection run through handleTokenExceptions, with null as
        // its second argument.
        subMachine.handleTokenExceptions(
            fileStorageAction as UserRefreshedSingleStorage,
            null,
            RefreshSingleStorage(subMachine, storageId, substate),
            FinishStorageRefresh(substate, root, subMachine),
            CollectOpenNodes(root, localStorageController, subMachine)
        )
    }
}
