/*
 * Per-node step for a tree walk: reloads the children of each folder whose file id is in the
 * open-node set and returns other nodes unchanged.
 */
package com.evrinor.memento.client.common.statemachine.storage

import com.evrinor.memento.common.model.files.MementoFolder

class ReloadOpenChildren(
    private val openNodeSet: MutableSet<String>
) : suspend (
        PresentableFileItemNode?,
        PresentableFileItemNode
) -> PresentableFileItemNode {
    /**
     * The accumulator acc is ignored; the result depends only on node.
     */
    override suspend operator fun invoke(
        acc: PresentableFileItemNode?,
        node: PresentableFileItemNode
    ): PresentableFileItemNode {
        return if (
            node.mementoFileItem is MementoFolder &&
            openNodeSet.contains((node.mementoFileItem as MementoFolder).location.provideFileId())
        ) {
            node.loadChildren()
        } else {
            node
        }

    }
}
