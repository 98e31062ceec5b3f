/*
 * Serializable request pairing a user id with an encrypted remote storage provider credentials
 * record.
 */
package com.evrinor.memento.common.usecase.remote_storage

import com.evrinor.common.model.user.EvriNorUserId
import kotlinx.serialization.Serializable

@Serializable
data class AddRemoteStorageRequest(
    val userId: EvriNorUserId,
    val encryptedStorageProviderCredentials: EncryptedRemoteStorageProviderRecord
)
