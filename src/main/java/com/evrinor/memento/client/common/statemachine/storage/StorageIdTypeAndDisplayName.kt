/*
 * Serializable value tying a storage id to its supported provider type and display name; equality
 * compares all three fields.
 */
package com.evrinor.memento.client.common.statemachine.storage

import com.evrinor.memento.common.usecase.remote_storage.SupportedStorageProviderType
import kotlinx.serialization.Serializable

@Serializable
data class StorageIdTypeAndDisplayName(
    val storageId: String,
    val storageType: SupportedStorageProviderType,
    val displayName: String
)
