/*
 * Serializable request that pairs a user id with an encrypted storage-provider credentials record.
 */
package com.evrinor.memento.common.usecase.remote_storage

import com.evrinor.common.model.user.EvriNorUserId
import kotlinx.serialization.Serializable

@Serializable
data class UpdateRemoteStorageRequest(
    val userId: EvriNorUserId,
    val encryptedStorageProviderCredentials: EncryptedRemoteStorageProviderRecord,
)
