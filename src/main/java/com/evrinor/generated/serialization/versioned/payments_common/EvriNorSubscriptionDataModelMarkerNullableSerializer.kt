/*
 * Serializes a nullable EvriNorSubscription through the generated clone serializer, wrapped in
 * nullable and cast to the DataClassClone type the base class takes. It keeps the older
 * EvriNorSubscriptionV0 and EvriNorSubscriptionV1 serializers for data tagged with earlier
 * versions. Markers become EvriNorSubscription through EvriNorSubscriptionUpgrader.
 */
package com.evrinor.generated.serialization.versioned.payments_common

import com.evrinor.payments.model.EvriNorSubscription
import com.evrinor.payments.model.EvriNorSubscriptionDataModelMarker
import com.evrinor.payments.model.EvriNorSubscriptionUpgrader
import com.evrinor.payments.model.EvriNorSubscriptionV0
import com.evrinor.payments.model.EvriNorSubscriptionV1
import com.evrinor.utils.versioning.DataClassClone
import com.evrinor.utils.versioning.NullableVersionedSerializer

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.nullable

/**
 * The current version is 2u. Each older serializer in the map is wrapped in nullable so that its
 * type matches the current serializer, which accepts null.
 */
object EvriNorSubscriptionDataModelMarkerNullableSerializer : NullableVersionedSerializer<EvriNorSubscriptionDataModelMarker, EvriNorSubscription>(
    "EvriNorSubscriptionDataModelMarker",
    VersionedSerializationGeneratedEvriNorSubscriptionNullable.serializer().nullable as KSerializer<DataClassClone<EvriNorSubscription?>?>,
    2u,
    mapOf(
        0u to EvriNorSubscriptionV0.serializer().nullable,
        1u to EvriNorSubscriptionV1.serializer().nullable
    ),
    VersionedSerializationGeneratedEvriNorSubscriptionNullable.Companion::fromOriginal)
{

    /**
     * Shares EvriNorSubscriptionUpgrader with the non-nullable serializer, so both give the same
     * result for a marker.
     */
    override fun upgrade(data: EvriNorSubscriptionDataModelMarker): EvriNorSubscription {


        return EvriNorSubscriptionUpgrader.upgrade(data)
    }


}
