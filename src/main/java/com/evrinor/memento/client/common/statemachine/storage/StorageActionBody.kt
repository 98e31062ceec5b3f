package com.evrinor.memento.client.common.statemachine.storage

import com.evrinor.memento.common.components.Ordering
import com.evrinor.memento.common.components.SortBy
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
        // Open-node collection runs through handleTokenExceptions; on failure the loaded tree is
        // shown again, on success the refreshed one replaces it.
        subMachine.handleTokenExceptions(
            fileStorageAction as UserRefreshedSingleStorage,
            null,
            { subMachine.refreshRootOnException(storageId, substate, it) },
            { refreshedRoot: PresentableFileItemNode -> subMachine.updateRefreshedRoot(refreshedRoot, substate, root) },
        ) {
            // The reloaded folders keep the storage's hidden-files and sort settings.
            val settings = substate.individualStorageStates[storageId]
            CollectOpenNodes(root, localStorageController, subMachine)().modifyAll { _, node ->
                if (node.children == null) node
                else node.showHidden(settings?.showHiddenFiles ?: false)
                    .sortChildrenByFileAndSortType(settings?.sortBy ?: SortBy.BY_NAME, settings?.ordering ?: Ordering.DESCENDING)
            }
        }
    }
}
