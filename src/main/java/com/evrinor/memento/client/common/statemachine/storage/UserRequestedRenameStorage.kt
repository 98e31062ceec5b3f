/*
 * Serializable action to rename a whole storage, identified by storageId, from oldName to newName.
 */
package com.evrinor.memento.client.common.statemachine.storage

import kotlinx.serialization.Serializable

@Serializable
data class UserRequestedRenameStorage(
    val storageId: String,
    val newName: String,
    val oldName: String,
) : ManageStorageAction()
