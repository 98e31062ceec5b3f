/*
 * Exposes the ServerBasicUsageInfo companion's fromOriginal as a Function1, so a
 * ServerBasicUsageInfo is converted into a VersionedSerializationGeneratedServerBasicUsageInfo.
 * The superclass keeps the bound companion, the target's name and its JVM signature.
 */
package com.evrinor.generated.serialization.versioned.evrinor_common

import com.evrinor.common.usecase.monitoring.ServerBasicUsageInfo
import kotlin.jvm.internal.FunctionReferenceImpl

/** Function reference bound to [VersionedSerializationGeneratedServerBasicUsageInfo.Companion.fromOriginal]. */
internal class ServerBasicUsageInfoDataDataModelMarkerFromOriginal(
    receiver: VersionedSerializationGeneratedServerBasicUsageInfo.Companion
) : FunctionReferenceImpl(1, receiver, VersionedSerializationGeneratedServerBasicUsageInfo.Companion::class.java,
    "fromOriginal", "fromOriginal(Lcom/evrinor/common/usecase/monitoring/ServerBasicUsageInfo;)Lcom/evrinor/generated/serialization/versioned/evrinor_common/VersionedSerializationGeneratedServerBasicUsageInfo;", 0),
    Function1<ServerBasicUsageInfo, Any?> {
    /**
     * Each call casts the untyped stored receiver back to the companion and delegates to it. The
     * input must be non-null, and the declared result is non-null.
     */
    override fun invoke(original: ServerBasicUsageInfo): VersionedSerializationGeneratedServerBasicUsageInfo =
        (this.receiver as VersionedSerializationGeneratedServerBasicUsageInfo.Companion).fromOriginal(original)
}
