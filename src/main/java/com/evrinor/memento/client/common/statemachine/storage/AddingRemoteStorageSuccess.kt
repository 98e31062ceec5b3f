/*
 * Carries the result of a successful remote storage addition as a serializable AddStorageAction:
 * the registered credentials id with its new hash, the provider record and the operation id.
 */
package com.evrinor.memento.client.common.statemachine.storage

import com.evrinor.memento.common.usecase.remote_storage.RegisteredProviderCredentialsIdAndCurrentHash
import com.evrinor.memento.common.usecase.remote_storage.RemoteStorageProviderRecord
import kotlinx.serialization.Serializable

@Serializable
data class AddingRemoteStorageSuccess(
    val remoteStorageControllerIdAndNewHash: RegisteredProviderCredentialsIdAndCurrentHash,
    val remoteStorageProviderCredentials: RemoteStorageProviderRecord,
    val operationId: UInt,
) : AddStorageAction()
