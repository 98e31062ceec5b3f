package com.evrinor.memento.common.components

import kotlinx.serialization.Serializable

/**
 * What is stored of a local storage controller to rebuild it on the next start.
 */
@Serializable
data class LocalStorageControllerPersistableData(
    val name: String,
    val localDrive: LocalDrive,
)
