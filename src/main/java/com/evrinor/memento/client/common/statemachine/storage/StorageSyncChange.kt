/*
 * Describes the outcome of a storage sync as a serializable action for the storage-management
 * state machine.
 */
package com.evrinor.memento.client.common.statemachine.storage

import com.evrinor.memento.common.usecase.remote_storage.RemoteStorageProviderRecord
import kotlinx.serialization.Serializable

/**
 * Each of the three maps holds provider records keyed by string.
 */
@Serializable
data class StorageSyncChange(
    val providersRequringTokens: Map<String,RemoteStorageProviderRecord>,
    val updatedProviders: Map<String,RemoteStorageProviderRecord>,
    val removedProviders: Map<String,RemoteStorageProviderRecord>,
): ManageStorageAction()
