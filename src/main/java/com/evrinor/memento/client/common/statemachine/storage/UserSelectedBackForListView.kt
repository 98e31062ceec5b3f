/*
 * Serializable file-storage action that supplies storageId by overriding the HasStorageId
 * property.
 */
package com.evrinor.memento.client.common.statemachine.storage

import kotlinx.serialization.Serializable

@Serializable
data class UserSelectedBackForListView(override val storageId: String): FileStorageAction(), HasStorageId
