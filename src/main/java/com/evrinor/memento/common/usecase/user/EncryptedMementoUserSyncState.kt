package com.evrinor.memento.common.usecase.user

import com.evrinor.common.model.general.Transmittable
import com.evrinor.crypto.ppe.aead.NoAssociatedData
import com.evrinor.crypto.ppe.aead.SymmetricAuthenticatedEncryptionData
import kotlinx.serialization.Serializable

/**
 * The sync state as the server stores and sends it: encrypted with the user's sync key.
 */
@Serializable
data class EncryptedMementoUserSyncState(
    val encryptedSyncState: SymmetricAuthenticatedEncryptionData<MementoUserSyncState, NoAssociatedData>
) : Transmittable
