package com.evrinor.generated.serialization.versioned.payments_common

import com.evrinor.payments.model.EvriNorProduct
import com.evrinor.payments.model.EvriNorProductDataModelMarker
import com.evrinor.payments.model.EvriNorProductUpgrader
import com.evrinor.payments.model.EvriNorProductV0
import com.evrinor.utils.versioning.DataClassClone
import com.evrinor.utils.versioning.NullableVersionedSerializer

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.nullable

/**
 * The current version is 1u. Data tagged 0u is read with EvriNorProductV0's serializer, wrapped in
 * nullable to match the current serializer, which accepts null.
 */
object EvriNorProductDataModelMarkerNullableSerializer : NullableVersionedSerializer<EvriNorProductDataModelMarker, EvriNorProduct>(
    "EvriNorProductDataModelMarker",
    VersionedSerializationGeneratedEvriNorProductNullable.serializer().nullable as KSerializer<DataClassClone<EvriNorProduct?>?>,
    1u,
    mapOf(
        0u to EvriNorProductV0.serializer().nullable
    ),
    VersionedSerializationGeneratedEvriNorProductNullable.Companion::fromOriginal)
{

    /**
     * Uses the same EvriNorProductUpgrader as the non-nullable serializer, so both upgrade a
     * marker the same way.
     */
    override fun upgrade(data: EvriNorProductDataModelMarker): EvriNorProduct {


        return EvriNorProductUpgrader.upgrade(data)
    }


}
