/*
 * Serializable FileStorageAction subtype whose only data is one storage id.
 */
package com.evrinor.memento.client.common.statemachine.storage

import kotlinx.serialization.Serializable

@Serializable
data class StorageProviderVisible(
    val storageId: String
): FileStorageAction()
