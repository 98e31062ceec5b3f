package com.evrinor.memento.client.common.statemachine.storage

import com.evrinor.memento.common.components.StorageController

class CollectOpenNodes(
    private val root: PresentableFileItemNode,
    private val localStorageController: StorageController?,
    private val subMachine: UserFileStorageSubMachine
) : suspend  () -> PresentableFileItemNode {
    override suspend operator fun invoke(): PresentableFileItemNode {
        // A new set each call, so folders closed since an earlier run are not reloaded.
        val openNodeSet = mutableSetOf<String>()
        // First pass only records and watches open folders; the second reloads them from the root
        root.suspendableModifyAll(WatchOpenFolders(
            openNodeSet,
            localStorageController,
            subMachine
        )
        )
        // Only this pass's tree is returned; the first pass's result is dropped.
        return root.suspendableModifyAll(ReloadOpenChildren(openNodeSet))

    }
}
