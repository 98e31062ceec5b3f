package com.evrinor.memento.common.model.files

/**
 * The items other users share with the owner of a storage.
 */
data class MementoSharedRoot(
    val sharedItems: List<MementoFileItem>,
)
