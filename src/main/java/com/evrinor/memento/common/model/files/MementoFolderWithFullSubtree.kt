package com.evrinor.memento.common.model.files

/**
 * A folder with everything below it: its files, and its folders each with their own subtree.
 */
data class MementoFolderWithFullSubtree(
    val mementoFolder: MementoFolder,
    var fileChildren: MutableList<MementoFile> = mutableListOf(),
    var folderChildren: MutableList<MementoFolderWithFullSubtree> = mutableListOf(),
)
