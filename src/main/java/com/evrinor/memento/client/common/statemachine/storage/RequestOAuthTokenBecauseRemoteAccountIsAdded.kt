/*
 * Serializable add-storage action carrying the remote storage provider type for an OAuth token
 * request, plus an optional username that defaults to null.
 */
package com.evrinor.memento.client.common.statemachine.storage

import com.evrinor.memento.common.usecase.remote_storage.SupportedStorageProviderType
import kotlinx.serialization.Serializable

@Serializable
data class RequestOAuthTokenBecauseRemoteAccountIsAdded(
    val supportedRemoteStorageProvider: SupportedStorageProviderType,
    val username: String? = null,
) : AddStorageAction()
