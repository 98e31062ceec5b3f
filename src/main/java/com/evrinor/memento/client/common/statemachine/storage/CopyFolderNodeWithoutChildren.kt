/*
 * Copies a folder node as closed, dropping its loaded children.
 */
package com.evrinor.memento.client.common.statemachine.storage

internal fun copyFolderNodeWithoutChildren(it: PresentableFileItemNode): PresentableFileItemNode {
    return it.copy(isOpen = false, children = null)
}
