/*
 * Converts a nullable MementoUser to and from a serializable copy with the same identity user id,
 * device key, signed creation request, subscription, encrypted provider records and sync state.
 * fromOriginal turns a null user into a null copy and otherwise copies every field, and toOriginal
 * builds a MementoUser from the copy.
 */
package com.evrinor.generated.serialization.versioned.memento_common

import com.evrinor.common.model.user.EvriNorUserId
import com.evrinor.crypto.ppe.signatures.SignaturePublicKey
import com.evrinor.crypto.ppe.signatures.SignedData
import com.evrinor.memento.common.model.MementoUser
import com.evrinor.memento.common.usecase.remote_storage.EncryptedProvidersRecordsCollection
import com.evrinor.memento.common.usecase.user.EncryptedMementoUserSyncState
import com.evrinor.memento.common.usecase.user.MementoUserCreationRequest
import com.evrinor.payments.model.EvriNorSubscription
import com.evrinor.utils.versioning.DataClassClone
import com.evrinor.utils.versioning.DataClassCloneCreator
import kotlinx.serialization.Serializable

/**
 * Serializable mirror of a nullable MementoUser; a null MementoUser has no mirror.
 */
@Serializable
public data class VersionedSerializationGeneratedMementoUserNullable(
    public val identityUserId: EvriNorUserId,
    public val devicePublicKey: SignaturePublicKey,
    public val registrationRequest: SignedData<MementoUserCreationRequest>,
    public val subscription: EvriNorSubscription? = null,
    public val encryptedRemoteStorageProvidersRecords: EncryptedProvidersRecordsCollection = EncryptedProvidersRecordsCollection(),
    public val userSyncState: EncryptedMementoUserSyncState? = null
) : DataClassClone<MementoUser?> {
    /**
     * This always constructs a MementoUser, so it never returns null although the type allows it.
     * Optional fields missing from decoded data arrive here as their defaults: a null subscription
     * and sync state, and a default-constructed provider records collection.
     */
    override fun toOriginal(): MementoUser? = MementoUser(
        identityUserId = identityUserId,
        devicePublicKey = devicePublicKey,
        registrationRequest = registrationRequest,
        subscription = subscription,
        encryptedRemoteStorageProvidersRecords = encryptedRemoteStorageProvidersRecords,
        userSyncState = userSyncState
    )

    public companion object : DataClassCloneCreator<MementoUser?> {
        // The null check comes first, so the field reads on original that follow run on a
        // smart-cast non-null value.
        override fun fromOriginal(original: MementoUser?): VersionedSerializationGeneratedMementoUserNullable? = if (original == null) null else VersionedSerializationGeneratedMementoUserNullable(
            identityUserId = original.identityUserId,
            devicePublicKey = original.devicePublicKey,
            registrationRequest = original.registrationRequest,
            subscription = original.subscription,
            encryptedRemoteStorageProvidersRecords = original.encryptedRemoteStorageProvidersRecords,
            userSyncState = original.userSyncState
        )
    }
}
