/*
 * The three ways files can be shown: as a tree, a list or a grid. The enum is serializable with
 * kotlinx.
 */
package com.evrinor.memento.common.components

import kotlinx.serialization.Serializable

@Serializable
enum class FileViewType {
    TREE,
    LIST,
    GRID
}
