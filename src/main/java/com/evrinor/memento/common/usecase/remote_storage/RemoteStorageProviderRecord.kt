/*
 * Serializable record of one linked remote storage account: its provider type, the user id there,
 * optional tokens and a shareable flag.
 */
package com.evrinor.memento.common.usecase.remote_storage

import com.evrinor.common.model.AuthorizationAndRefreshToken
import kotlinx.serialization.Serializable

/**
 * The display name defaults to the provider's presentable name, a space, then the user id; passing
 * a name replaces it.
 */
@Serializable
data class RemoteStorageProviderRecord(
    val storageType: SupportedStorageProviderType,
    val remoteStorageUserId: String,
    val authorizationAndRefreshToken: AuthorizationAndRefreshToken? = null,
    val shareable : Boolean = false, //TODO flow observation of this?
    val remoteStorageMementoName : String = "${storageType.presentableName} $remoteStorageUserId",
)
