/*
 * Serializable action requesting removal of a storage, extending ManageStorageAction without
 * implementing HasStorageId.
 */
package com.evrinor.memento.client.common.statemachine.storage

import kotlinx.serialization.Serializable

@Serializable
data class UserRequestedRemoveStorage(val storageId: String) : ManageStorageAction()
