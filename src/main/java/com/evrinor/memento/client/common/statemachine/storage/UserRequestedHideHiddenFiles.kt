/*
 * Serializable storage action to hide hidden files, for the given storageId.
 */
package com.evrinor.memento.client.common.statemachine.storage

import kotlinx.serialization.Serializable

@Serializable
data class UserRequestedHideHiddenFiles(override val storageId: String): FileStorageAction(), HasStorageId
