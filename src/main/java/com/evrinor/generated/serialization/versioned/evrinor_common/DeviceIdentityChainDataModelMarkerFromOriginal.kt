/*
 * Exposes the DeviceIdentityChain companion's fromOriginal as a Function1, turning one
 * DeviceIdentityChain into one VersionedSerializationGeneratedDeviceIdentityChain. The superclass
 * records the bound companion, the name fromOriginal and the JVM signature of the target.
 */
package com.evrinor.generated.serialization.versioned.evrinor_common

import com.evrinor.common.model.crypto.DeviceIdentityChain
import kotlin.jvm.internal.FunctionReferenceImpl

/** Function reference bound to [VersionedSerializationGeneratedDeviceIdentityChain.Companion.fromOriginal]. */
internal class DeviceIdentityChainDataModelMarkerFromOriginal(
    receiver: VersionedSerializationGeneratedDeviceIdentityChain.Companion
) : FunctionReferenceImpl(1, receiver, VersionedSerializationGeneratedDeviceIdentityChain.Companion::class.java,
    "fromOriginal", "fromOriginal(Lcom/evrinor/common/model/crypto/DeviceIdentityChain;)Lcom/evrinor/generated/serialization/versioned/evrinor_common/VersionedSerializationGeneratedDeviceIdentityChain;", 0),
    Function1<DeviceIdentityChain, Any?> {
    /**
     * Only non-null input is accepted, and the result is declared non-null, which narrows
     * Function1's Any? return type.
     */
    override fun invoke(original: DeviceIdentityChain): VersionedSerializationGeneratedDeviceIdentityChain =
        (this.receiver as VersionedSerializationGeneratedDeviceIdentityChain.Companion).fromOriginal(original)
}
