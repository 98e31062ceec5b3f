/*
 * Returns a copy of the node with each direct child marked closed.
 */
package com.evrinor.memento.client.common.statemachine.storage

suspend fun closeFileItemNode(node: PresentableFileItemNode): PresentableFileItemNode {
    return node.copy(
        children = node.children?.map {
            it.copy(isOpen = false)
        }
    )
}
