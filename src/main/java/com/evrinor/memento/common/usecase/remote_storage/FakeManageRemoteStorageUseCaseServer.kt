/*
 * In-memory server for the credentials use case. Records are kept per user in a map of maps keyed
 * by a random credentials id, and each add, delete or rename returns a hash over all of that
 * user's records. Only users in the allowed list may add, delete or rename; the two reads skip
 * that check and give an empty collection for users with no records.
 */
package com.evrinor.memento.common.usecase.remote_storage

import com.evrinor.common.model.general.TransmittableHash
import com.evrinor.common.model.user.EvriNorUserId
import com.evrinor.common.test.commonTestUserUserId
import com.evrinor.kotlin.crypto.util.Base64Variants
import com.evrinor.utils.conversion.toBase64String
import kotlin.random.Random
import kotlin.random.nextUBytes

class FakeManageRemoteStorageUseCaseServer : ManageRemoteStorageCredentialsUseCase.ManageRemoteStorageCredentialsUseCaseServer {

    /**
     * The list holds one user, commonTestUserUserId, and only add, delete and rename consult it.
     */
    val allowedUserId = listOf(commonTestUserUserId)

    /**
     * The outer key is the user and the inner key is the credentials id; a user's inner map is
     * created on their first add.
     */
    val userStorageMap = mutableMapOf<EvriNorUserId, MutableMap<String, EncryptedRemoteStorageProviderRecord>>()

    @Throws(UserDoesntExist::class)
    override suspend fun addRemoteStorageProviderRecord(addRemoteStorageRequest: AddRemoteStorageRequest): RegisteredProviderCredentialsIdAndCurrentHash {
        if (allowedUserId.contains(addRemoteStorageRequest.userId)) {
            // Thirty random bytes encode to 40 URL-safe Base64 characters with no padding (30 × 4
            // / 3 = 40).
            val randomId = Random.nextUBytes(30).toBase64String(Base64Variants.URLSAFE_NO_PADDING)
            // Reuses an existing inner map, so earlier records for the user are kept.
            userStorageMap[addRemoteStorageRequest.userId] = userStorageMap[addRemoteStorageRequest.userId] ?: mutableMapOf()
            userStorageMap[addRemoteStorageRequest.userId]!!.put(randomId, addRemoteStorageRequest.encryptedStorageProviderCredentials)

            // The hash is computed over the user's whole record map, not only the record just
            // added.
            return RegisteredProviderCredentialsIdAndCurrentHash(randomId, EncryptedProvidersRecordsCollection(userStorageMap[addRemoteStorageRequest.userId]!!).transmittableHash.hash)

        } else {
            throw UserDoesntExist()
        }
    }

    override suspend fun getAllStorageProvidersRecords(userId: EvriNorUserId): EncryptedProvidersRecordsCollection {
        return userStorageMap[userId]?.let { EncryptedProvidersRecordsCollection(it) } ?: EncryptedProvidersRecordsCollection()
    }

    @Throws(UserDoesntExist::class)
    override suspend fun deleteStorageProviderRecord(userId: EvriNorUserId, providerCredentialsId: String): TransmittableHash {
        if (allowedUserId.contains(userId)) {
            // Removing an unknown id leaves the map unchanged, and the hash then matches the
            // previous one.
            userStorageMap[userId]?.remove(providerCredentialsId)

            return EncryptedProvidersRecordsCollection(userStorageMap[userId]!!).transmittableHash

        } else {
            throw UserDoesntExist()
        }
    }

    @Throws(UnathorizedUserId::class, UserDoesntExist::class)
    override suspend fun renameStorageProviderRecord(
        providerCredentialsId: String,
        updateRemoteStorageRequest: UpdateRemoteStorageRequest,
        authorizedUserId: EvriNorUserId
    ): TransmittableHash {
        // The request's user must equal the authorized user; this runs before the allowed-list
        // test, so a mismatch raises UnathorizedUserId even for unknown users.
        if (updateRemoteStorageRequest.userId != authorizedUserId) {
            throw UnathorizedUserId()
        } else if (allowedUserId.contains(authorizedUserId)) {
            // Remove then put keeps the same credentials id and replaces its encrypted record.
            userStorageMap[authorizedUserId]!!.remove(providerCredentialsId)
            userStorageMap[authorizedUserId]!!.put(providerCredentialsId, updateRemoteStorageRequest.encryptedStorageProviderCredentials)
            return EncryptedProvidersRecordsCollection(userStorageMap[authorizedUserId]!!).transmittableHash
        } else {
            throw UserDoesntExist()
        }
    }

    /**
     * A user with no records gets the hash of an empty collection, matching the empty result of
     * getAllStorageProvidersRecords.
     */
    override suspend fun getCurrentRemoteStorageRecordsHash(userId: EvriNorUserId): TransmittableHash {
        return userStorageMap[userId]?.let { EncryptedProvidersRecordsCollection(it).transmittableHash }
            ?: EncryptedProvidersRecordsCollection().transmittableHash
    }
}
