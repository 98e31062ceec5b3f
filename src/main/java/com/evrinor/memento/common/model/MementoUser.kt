/*
 * Current-version user record, holding the identity id, device key and signed registration
 * request, plus an optional subscription, encrypted storage provider records and sync state. It is
 * serialized through the generated marker serializer. MementoUserUpgrader returns instances of
 * this type unchanged and converts MementoUserV0 into it.
 */
package com.evrinor.memento.common.model

import com.evrinor.common.model.general.Transmittable
import com.evrinor.common.model.user.EvriNorUserId
import com.evrinor.crypto.ppe.signatures.SignaturePublicKey
import com.evrinor.crypto.ppe.signatures.SignedData
import com.evrinor.generated.serialization.versioned.memento_common.MementoUserDataModelMarkerSerializer
import com.evrinor.memento.common.usecase.remote_storage.EncryptedProvidersRecordsCollection
import com.evrinor.memento.common.usecase.user.EncryptedMementoUserSyncState
import com.evrinor.memento.common.usecase.user.MementoUserCreationRequest
import com.evrinor.payments.model.EvriNorSubscription
import kotlinx.serialization.Serializable

/**
 * The defaults let a user be built with no subscription, an empty records collection and no sync
 * state.
 */
@Serializable(MementoUserDataModelMarkerSerializer::class)
data class MementoUser(
    val identityUserId: EvriNorUserId,
    val devicePublicKey: SignaturePublicKey,
    val registrationRequest: SignedData<MementoUserCreationRequest>,
    val subscription: EvriNorSubscription? = null,
    val encryptedRemoteStorageProvidersRecords: EncryptedProvidersRecordsCollection = EncryptedProvidersRecordsCollection(),
    val userSyncState: EncryptedMementoUserSyncState? = null
) : MementoUserDataModelMarker, Transmittable {
}
