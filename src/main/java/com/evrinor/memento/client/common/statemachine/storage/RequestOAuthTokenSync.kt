/*
 * Defines a serializable ManageStorageAction that pairs a storage id with remote storage provider
 * credentials.
 */
package com.evrinor.memento.client.common.statemachine.storage

import com.evrinor.memento.common.usecase.remote_storage.RemoteStorageProviderRecord
import kotlinx.serialization.Serializable

/**
 * Serializing this class also needs a serializer for RemoteStorageProviderRecord.
 */
@Serializable
data class RequestOAuthTokenSync(val storageId: String, val remoteStorageCredentials: RemoteStorageProviderRecord): ManageStorageAction()
