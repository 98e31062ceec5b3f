/*
 * Wraps the companion's fromOriginal as a bound one-argument function object that turns a non-null
 * HashedData into its serializable clone.
 */
package com.evrinor.generated.serialization.versioned.evrinor_crypto

import com.evrinor.crypto.ppe.hash.HashedData
import kotlin.jvm.internal.FunctionReferenceImpl

private class HashedDataDataModelMarkerSerializer1(
    receiver: Any?
) : FunctionReferenceImpl(
    1,
    receiver,
    VersionedSerializationGeneratedHashedData.Companion::class.java,
    "fromOriginal",
    "fromOriginal(Lcom/evrinor/crypto/ppe/hash/HashedData;)Lcom/evrinor/generated/serialization/versioned/evrinor_crypto/VersionedSerializationGeneratedHashedData;",
    0
),
    Function1<HashedData, Any?> {
    /**
     * Casts the stored receiver to the companion and forwards the argument, so every call yields a
     * new clone; there is no null path here.
     */
    public override fun invoke(p0: HashedData): VersionedSerializationGeneratedHashedData =
        (this.receiver as VersionedSerializationGeneratedHashedData.Companion).fromOriginal(p0)
}
