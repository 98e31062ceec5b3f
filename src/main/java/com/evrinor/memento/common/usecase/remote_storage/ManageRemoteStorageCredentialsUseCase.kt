/*
 * Declares the storage-credentials use case as two contracts. The client handles plain
 * RemoteStorageProviderRecord values keyed by credentials id. The server stores encrypted records
 * per explicit user id. On both sides, add, delete and rename return a hash of the user's full
 * record set.
 */
package com.evrinor.memento.common.usecase.remote_storage

import com.evrinor.common.architecture.ClientUseCase
import com.evrinor.common.architecture.ServerUseCase
import com.evrinor.common.architecture.UseCase
import com.evrinor.common.model.UseCaseUnionException
import com.evrinor.common.model.general.TransmittableHash
import com.evrinor.common.model.user.EvriNorUserId
import com.evrinor.crypto.ppe.hash.HashedData

object ManageRemoteStorageCredentialsUseCase : UseCase {

    interface ManageRemoteStorageCredentialsUseCaseClient : ClientUseCase {
        /**
         * Adds remote storage, server or cloud to user's account
         * @return identifier of newly added provider's credentials and hash of the provider records
         */
        @Throws(UseCaseUnionException::class)
        suspend fun addRemoteStorageProvider(remoteStorageProvider: RemoteStorageProviderRecord): RegisteredProviderCredentialsIdAndCurrentHash
        /**
         * Keys are the credentials ids returned by add and accepted by delete and rename.
         */
        suspend fun retrieveRemoteStorageProviders(): Map<String, RemoteStorageProviderRecord>
        suspend fun deleteRemoteStorageProviderRecord(providerCredentialsId: String): HashedData
        suspend fun renameRemoteStorageProviderRecord(providerCredentialsId: String, remoteStorageProvider: RemoteStorageProviderRecord): HashedData
        /**
         * Unlike the server version, this takes no user id.
         */
        suspend fun getCurrentRemoteStorageRecordsHash(): TransmittableHash
    }

    interface ManageRemoteStorageCredentialsUseCaseServer : ServerUseCase {
        @Throws(UserDoesntExist::class)
        suspend fun addRemoteStorageProviderRecord(addRemoteStorageRequest: AddRemoteStorageRequest): RegisteredProviderCredentialsIdAndCurrentHash
        /**
         * Declares no thrown exceptions, unlike add, delete and rename.
         */
        suspend fun getAllStorageProvidersRecords(userId: EvriNorUserId): EncryptedProvidersRecordsCollection
        @Throws(UserDoesntExist::class)
        suspend fun deleteStorageProviderRecord(userId: EvriNorUserId, providerCredentialsId: String) : TransmittableHash
        @Throws(UnathorizedUserId::class, UserDoesntExist::class)
        suspend fun renameStorageProviderRecord(providerCredentialsId: String, updateRemoteStorageRequest: UpdateRemoteStorageRequest, authorizedUserId: EvriNorUserId): TransmittableHash
        suspend fun getCurrentRemoteStorageRecordsHash(userId: EvriNorUserId): TransmittableHash
    }
}
