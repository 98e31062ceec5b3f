/*
 * Serializable file-storage action holding a single storage id, which it exposes through
 * HasStorageId.
 */
package com.evrinor.memento.client.common.statemachine.storage

import kotlinx.serialization.Serializable

@Serializable
data class UserRefreshedSingleStorage(
    override val storageId: String,
): HasStorageId, FileStorageAction()
