/*
 * Appends actionNode to this node's children unless a child with an equal file item is already
 * there.
 */
package com.evrinor.memento.client.common.statemachine.storage

fun PresentableFileItemNode.syncedPathUpdated(actionNode: PresentableFileItemNode): PresentableFileItemNode {
    // If several children match, singleOrNull gives null and actionNode is appended anyway.
    val containsCurrentActionNode = this.children?.singleOrNull { it.mementoFileItem == actionNode.mementoFileItem } != null
    if (containsCurrentActionNode.not()) {
        // Null children count as empty.
        val newChildren = (this.children ?: emptyList()) + actionNode
        return this.copy(
            children = newChildren
        )
    } else {
        return this
    }
}
