package com.evrinor.generated.serialization.versioned.payments_common

import com.evrinor.payments.model.EvriNorProduct
import com.evrinor.payments.model.EvriNorProductDataModelMarker
import com.evrinor.payments.model.EvriNorProductUpgrader
import com.evrinor.payments.model.EvriNorProductV0
import com.evrinor.utils.versioning.DataClassClone
import com.evrinor.utils.versioning.VersionedSerializer

import kotlinx.serialization.KSerializer

/**
 * The current version is 1u. Older layouts are keyed below it, so 0u maps to EvriNorProductV0's
 * serializer.
 */
object EvriNorProductDataModelMarkerSerializer : VersionedSerializer<EvriNorProductDataModelMarker, EvriNorProduct>(
    "EvriNorProductDataModelMarker",
    VersionedSerializationGeneratedEvriNorProduct.serializer() as KSerializer<DataClassClone<EvriNorProduct>>,
    1u,
    mapOf(
        0u to EvriNorProductV0.serializer()
    ),
    VersionedSerializationGeneratedEvriNorProduct.Companion::fromOriginal)
{

    /**
     * Hands the marker to EvriNorProductUpgrader, which the nullable serializer also uses.
     */
    override fun upgrade(data: EvriNorProductDataModelMarker): EvriNorProduct {


        return EvriNorProductUpgrader.upgrade(data)
    }


}
