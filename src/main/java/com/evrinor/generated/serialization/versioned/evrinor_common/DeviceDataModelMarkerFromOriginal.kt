/*
 * Wraps the Device companion's fromOriginal as a one-argument function object. The superclass
 * keeps the bound companion, the target's name and its JVM signature.
 */
package com.evrinor.generated.serialization.versioned.evrinor_common

import com.evrinor.common.model.crypto.Device
import kotlin.jvm.internal.FunctionReferenceImpl

/** Function reference bound to [VersionedSerializationGeneratedDevice.Companion.fromOriginal]. */
internal class DeviceDataModelMarkerFromOriginal(
    receiver: VersionedSerializationGeneratedDevice.Companion
) : FunctionReferenceImpl(1, receiver, VersionedSerializationGeneratedDevice.Companion::class.java,
    "fromOriginal", "fromOriginal(Lcom/evrinor/common/model/crypto/Device;)Lcom/evrinor/generated/serialization/versioned/evrinor_common/VersionedSerializationGeneratedDevice;", 0), Function1<Device, Any?> {
    /**
     * The superclass stores the receiver untyped, so it is cast back here. The cast holds because
     * the constructor accepts only this companion.
     */
    override fun invoke(original: Device): VersionedSerializationGeneratedDevice = (this.receiver as
            VersionedSerializationGeneratedDevice.Companion).fromOriginal(original)
}
