/*
 * Wraps the generated AppStoreTransactionTracking clone serializer in nullable and casts it to the
 * DataClassClone type that NullableVersionedSerializer takes, under the name
 * AppStoreTransactionTrackingModelMarker. Upgrading a marker goes to TransactionTrackingUpgrader,
 * the same upgrader the non-nullable serializer uses.
 */
package com.evrinor.generated.serialization.versioned.payments_common

import com.evrinor.payments.model.AppStoreTransactionTracking
import com.evrinor.payments.model.AppStoreTransactionTrackingModelMarker
import com.evrinor.payments.model.TransactionTrackingUpgrader
import com.evrinor.utils.versioning.DataClassClone
import com.evrinor.utils.versioning.NullableVersionedSerializer

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.nullable

/**
 * Version 0u and an empty map register no older layouts, unlike the subscription serializers.
 */
object AppStoreTransactionTrackingModelMarkerNullableSerializer : NullableVersionedSerializer<AppStoreTransactionTrackingModelMarker, AppStoreTransactionTracking>(
    "AppStoreTransactionTrackingModelMarker",
    VersionedSerializationGeneratedAppStoreTransactionTrackingNullable.serializer().nullable as KSerializer<DataClassClone<AppStoreTransactionTracking?>?>,
    0u,
    mapOf(
    
    ),
    VersionedSerializationGeneratedAppStoreTransactionTrackingNullable.Companion::fromOriginal)
{

    override fun upgrade(data: AppStoreTransactionTrackingModelMarker): AppStoreTransactionTracking {


        return TransactionTrackingUpgrader.upgrade(data)
    }


}
