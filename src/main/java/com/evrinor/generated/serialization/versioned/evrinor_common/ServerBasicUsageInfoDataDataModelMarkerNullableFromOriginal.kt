/*
 * Exposes the nullable ServerBasicUsageInfo companion's fromOriginal as a Function1 over
 * ServerBasicUsageInfo?, as the nullable counterpart of
 * ServerBasicUsageInfoDataDataModelMarkerFromOriginal. The superclass keeps the bound companion,
 * the target's name and its JVM signature.
 */
package com.evrinor.generated.serialization.versioned.evrinor_common

import com.evrinor.common.usecase.monitoring.ServerBasicUsageInfo
import kotlin.jvm.internal.FunctionReferenceImpl

/** Function reference bound to [VersionedSerializationGeneratedServerBasicUsageInfoNullable.Companion.fromOriginal]. */
internal class ServerBasicUsageInfoDataDataModelMarkerNullableFromOriginal(
    receiver: VersionedSerializationGeneratedServerBasicUsageInfoNullable.Companion
) : FunctionReferenceImpl(1, receiver, VersionedSerializationGeneratedServerBasicUsageInfoNullable.Companion::class.java,
    "fromOriginal", "fromOriginal(Lcom/evrinor/common/usecase/monitoring/ServerBasicUsageInfo;)Lcom/evrinor/generated/serialization/versioned/evrinor_common/VersionedSerializationGeneratedServerBasicUsageInfoNullable;", 0),
    Function1<ServerBasicUsageInfo?, Any?> {
    /**
     * Null passes through to fromOriginal unchanged, and the result type is nullable, so callers
     * must handle a null return.
     */
    override fun invoke(original: ServerBasicUsageInfo?): VersionedSerializationGeneratedServerBasicUsageInfoNullable? =
        (this.receiver as VersionedSerializationGeneratedServerBasicUsageInfoNullable.Companion).fromOriginal(original)
}
