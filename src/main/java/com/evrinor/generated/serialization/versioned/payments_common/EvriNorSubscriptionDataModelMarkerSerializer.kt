package com.evrinor.generated.serialization.versioned.payments_common

import com.evrinor.payments.model.EvriNorSubscription
import com.evrinor.payments.model.EvriNorSubscriptionDataModelMarker
import com.evrinor.payments.model.EvriNorSubscriptionUpgrader
import com.evrinor.payments.model.EvriNorSubscriptionV0
import com.evrinor.payments.model.EvriNorSubscriptionV1
import com.evrinor.utils.versioning.DataClassClone
import com.evrinor.utils.versioning.VersionedSerializer

import kotlinx.serialization.KSerializer

/**
 * The current version is 2u. Versions 0u and 1u, both below it, are keyed to the
 * EvriNorSubscriptionV0 and EvriNorSubscriptionV1 serializers.
 */
object EvriNorSubscriptionDataModelMarkerSerializer : VersionedSerializer<EvriNorSubscriptionDataModelMarker, EvriNorSubscription>(
    "EvriNorSubscriptionDataModelMarker",
    VersionedSerializationGeneratedEvriNorSubscription.serializer() as KSerializer<DataClassClone<EvriNorSubscription>>,
    2u,
    mapOf(
        0u to EvriNorSubscriptionV0.serializer(),
        1u to EvriNorSubscriptionV1.serializer()
    ),
    VersionedSerializationGeneratedEvriNorSubscription.Companion::fromOriginal)
{

    /**
     * Delegates to EvriNorSubscriptionUpgrader, the same one the nullable serializer uses.
     */
    override fun upgrade(data: EvriNorSubscriptionDataModelMarker): EvriNorSubscription {


        return EvriNorSubscriptionUpgrader.upgrade(data)
    }


}
