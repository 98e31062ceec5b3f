package com.evrinor.memento.common.components.file_validation

/**
 * The operation a problem was found for: a copy or move, or creating or renaming one item.
 */
enum class FileOperationType {
    TRANSFER,
    CREATE_OR_RENAME,
}
