package com.evrinor.memento.common.model

import com.evrinor.common.model.user.EvriNorUserId
import com.evrinor.crypto.ppe.signatures.SignaturePublicKey
import com.evrinor.crypto.ppe.signatures.SignedData
import com.evrinor.memento.common.usecase.remote_storage.EncryptedProvidersRecordsCollection
import com.evrinor.memento.common.usecase.user.EncryptedMementoUserSyncState
import com.evrinor.memento.common.usecase.user.MementoUserCreationRequest
import kotlinx.serialization.Serializable

/**
 * Version 0 of the memento user, whose subscription was a MementoSubscription.
 */
@Serializable
@Suppress("DEPRECATION")
data class MementoUserV0(
    val identityUserId: EvriNorUserId,
    val devicePublicKey: SignaturePublicKey,
    val registrationRequest: SignedData<MementoUserCreationRequest>,
    val subscription: MementoSubscription,
    val encryptedRemoteStorageProvidersRecords: EncryptedProvidersRecordsCollection = EncryptedProvidersRecordsCollection(),
    val userSyncState: EncryptedMementoUserSyncState? = null
) : MementoUserDataModelMarker
