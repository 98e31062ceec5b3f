/*
 * Serializes AppStoreTransactionTracking through the generated clone serializer, cast to the
 * DataClassClone type VersionedSerializer takes, under the same name as the nullable variant.
 * Markers are upgraded by TransactionTrackingUpgrader, which that variant also uses.
 */
package com.evrinor.generated.serialization.versioned.payments_common

import com.evrinor.payments.model.AppStoreTransactionTracking
import com.evrinor.payments.model.AppStoreTransactionTrackingModelMarker
import com.evrinor.payments.model.TransactionTrackingUpgrader
import com.evrinor.utils.versioning.DataClassClone
import com.evrinor.utils.versioning.VersionedSerializer

import kotlinx.serialization.KSerializer

/**
 * Version 0u with an empty map, so no older layout is registered.
 */
object AppStoreTransactionTrackingModelMarkerSerializer : VersionedSerializer<AppStoreTransactionTrackingModelMarker, AppStoreTransactionTracking>(
    "AppStoreTransactionTrackingModelMarker",
    VersionedSerializationGeneratedAppStoreTransactionTracking.serializer() as KSerializer<DataClassClone<AppStoreTransactionTracking>>,
    0u,
    mapOf(
    
    ),
    VersionedSerializationGeneratedAppStoreTransactionTracking.Companion::fromOriginal)
{

    override fun upgrade(data: AppStoreTransactionTrackingModelMarker): AppStoreTransactionTracking {


        return TransactionTrackingUpgrader.upgrade(data)
    }


}
