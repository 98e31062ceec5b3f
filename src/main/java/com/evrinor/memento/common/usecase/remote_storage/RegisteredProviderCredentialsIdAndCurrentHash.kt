/*
 * Serializable add result: the new credentials id and the hash of the user's records, with a
 * dedicated serializer for HashedData.
 */
package com.evrinor.memento.common.usecase.remote_storage

import com.evrinor.common.model.general.Transmittable
import com.evrinor.crypto.ppe.hash.HashedData
import com.evrinor.generated.serialization.versioned.evrinor_crypto.HashedDataDataModelMarkerSerializer
import kotlinx.serialization.Serializable

@Serializable
data class RegisteredProviderCredentialsIdAndCurrentHash(val id: String, @Serializable(with = HashedDataDataModelMarkerSerializer::class) val currentRecordsHash: HashedData): Transmittable
