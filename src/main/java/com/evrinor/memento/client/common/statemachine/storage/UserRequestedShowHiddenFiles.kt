/*
 * Serializable storage action that carries only a storage id, which it supplies as the
 * HasStorageId override.
 */
package com.evrinor.memento.client.common.statemachine.storage

import kotlinx.serialization.Serializable

@Serializable
data class UserRequestedShowHiddenFiles(override val storageId: String) : FileStorageAction(), HasStorageId
