/*
 * Exposes the nullable DeviceIdentityChain companion's fromOriginal as a Function1 over
 * DeviceIdentityChain?, as the nullable counterpart of
 * DeviceIdentityChainDataModelMarkerFromOriginal. The superclass records the bound companion, the
 * target's name and its JVM signature.
 */
package com.evrinor.generated.serialization.versioned.evrinor_common

import com.evrinor.common.model.crypto.DeviceIdentityChain
import kotlin.jvm.internal.FunctionReferenceImpl

/** Function reference bound to [VersionedSerializationGeneratedDeviceIdentityChainNullable.Companion.fromOriginal]. */
internal class DeviceIdentityChainDataModelMarkerNullableFromOriginal(
    receiver: VersionedSerializationGeneratedDeviceIdentityChainNullable.Companion
) : FunctionReferenceImpl(1, receiver, VersionedSerializationGeneratedDeviceIdentityChainNullable.Companion::class.java,
    "fromOriginal", "fromOriginal(Lcom/evrinor/common/model/crypto/DeviceIdentityChain;)Lcom/evrinor/generated/serialization/versioned/evrinor_common/VersionedSerializationGeneratedDeviceIdentityChainNullable;", 0),
    Function1<DeviceIdentityChain?, Any?> {
    /**
     * A null chain is passed unchanged to fromOriginal. The cast back to the companion holds
     * because the constructor accepts only that type.
     */
    override fun invoke(original: DeviceIdentityChain?): VersionedSerializationGeneratedDeviceIdentityChainNullable? =
        (this.receiver as VersionedSerializationGeneratedDeviceIdentityChainNullable.Companion).fromOriginal(original)
}
