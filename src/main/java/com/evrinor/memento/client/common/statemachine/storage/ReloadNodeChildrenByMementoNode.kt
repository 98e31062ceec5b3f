/*
 * Reloads a node's children and keeps each returning child's open state and loaded subtree, so a
 * refresh does not collapse expanded folders.
 */
package com.evrinor.memento.client.common.statemachine.storage

suspend fun PresentableFileItemNode.reloadNodeChildrenByMementoNode(): PresentableFileItemNode {
    val currentChildren = this.children ?: emptyList()
    val nodeWithNewChildren = this.loadChildren()
    val newChildren = nodeWithNewChildren.children ?: emptyList()
    val mergedChildren = newChildren.map { newChild ->
        val oldPair = currentChildren.singleOrNull { it.mementoFileItem.location == newChild.mementoFileItem.location }
        if (oldPair != null) {
            newChild.copy(
                isOpen = oldPair.isOpen,
                children = oldPair.children
            )
        } else {
            newChild
        }
    }
    return nodeWithNewChildren.copy(
        children = mergedChildren
    )
}
