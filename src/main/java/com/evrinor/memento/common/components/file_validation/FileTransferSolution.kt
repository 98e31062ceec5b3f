package com.evrinor.memento.common.components.file_validation

import kotlinx.serialization.Serializable

/**
 * How the user resolves a name clash: transfer under a new name, or replace the item there.
 */
@Serializable
enum class FileTransferSolution {
    RENAME,
    REPLACE,
}
