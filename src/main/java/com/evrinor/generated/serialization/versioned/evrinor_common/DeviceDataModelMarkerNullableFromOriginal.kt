/*
 * Wraps the nullable Device companion's fromOriginal as a one-argument function object that also
 * accepts a null Device. The superclass holds the bound companion, the target's name and its JVM
 * signature.
 */
package com.evrinor.generated.serialization.versioned.evrinor_common

import com.evrinor.common.model.crypto.Device
import kotlin.jvm.internal.FunctionReferenceImpl

/** Function reference bound to [VersionedSerializationGeneratedDeviceNullable.Companion.fromOriginal]. */
internal class DeviceDataModelMarkerNullableFromOriginal(
    receiver: VersionedSerializationGeneratedDeviceNullable.Companion
) : FunctionReferenceImpl(1, receiver, VersionedSerializationGeneratedDeviceNullable.Companion::class.java, "fromOriginal", "fromOriginal(Lcom/evrinor/common/model/crypto/Device;)Lcom/evrinor/generated/serialization/versioned/evrinor_common/VersionedSerializationGeneratedDeviceNullable;", 0), Function1<Device?, Any?> {
    /**
     * A null Device goes straight to fromOriginal, which decides the result. The declared return
     * type narrows Function1's Any? to the nullable generated type.
     */
    override fun invoke(original: Device?): VersionedSerializationGeneratedDeviceNullable? = (this.receiver as
            VersionedSerializationGeneratedDeviceNullable.Companion).fromOriginal(original)
}
