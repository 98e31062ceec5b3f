/*
 * Gives a node updater that ignores the existing node and returns folderWithChildren.
 */
package com.evrinor.memento.client.common.statemachine.storage

fun keepFolderWithChildren(folderWithChildren: PresentableFileItemNode): suspend (PresentableFileItemNode) -> PresentableFileItemNode = {it: PresentableFileItemNode -> folderWithChildren}
