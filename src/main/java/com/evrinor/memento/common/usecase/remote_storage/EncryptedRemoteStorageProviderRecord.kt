/*
 * Serializable wrapper whose credentials hold a RemoteStorageProviderRecord as authenticated
 * symmetric ciphertext, with no associated data bound.
 */
package com.evrinor.memento.common.usecase.remote_storage

import com.evrinor.crypto.ppe.aead.NoAssociatedData
import com.evrinor.crypto.ppe.aead.SymmetricAuthenticatedEncryptionData
import kotlinx.serialization.Serializable

@Serializable
data class EncryptedRemoteStorageProviderRecord(
    val credentials:  SymmetricAuthenticatedEncryptionData<RemoteStorageProviderRecord, NoAssociatedData>
)
