package com.evrinor.memento.common.components

/**
 * Told of the drives that appeared (added) and those that went away (removed).
 */
data class LocalDriveAddRemoveListeners(
    val added: (Set<LocalDrive>) -> Unit,
    val removed: (Set<LocalDrive>) -> Unit,
)
