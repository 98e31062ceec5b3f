/*
 * Copies a node, marking each loaded child closed; null children stay null.
 */
package com.evrinor.memento.client.common.statemachine.storage

internal fun closeLoadedChildren(it: PresentableFileItemNode):PresentableFileItemNode{
    return it.copy(children = it.children?.map { return@map it.copy(isOpen = false) })
}
