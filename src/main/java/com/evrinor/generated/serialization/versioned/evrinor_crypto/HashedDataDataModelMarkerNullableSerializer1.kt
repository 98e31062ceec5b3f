/*
 * Wraps the nullable companion's fromOriginal as a one-argument function object bound to a
 * receiver, so a HashedData or null can be handed to code that expects a Function1.
 */
package com.evrinor.generated.serialization.versioned.evrinor_crypto

import com.evrinor.crypto.ppe.hash.HashedData
import kotlin.jvm.internal.FunctionReferenceImpl

private class HashedDataDataModelMarkerNullableSerializer1(
    receiver: Any?
) : FunctionReferenceImpl(
    1,
    receiver,
    VersionedSerializationGeneratedHashedDataNullable.Companion::class.java,
    "fromOriginal",
    "fromOriginal(Lcom/evrinor/crypto/ppe/hash/HashedData;)Lcom/evrinor/generated/serialization/versioned/evrinor_crypto/VersionedSerializationGeneratedHashedDataNullable;",
    0
),
    Function1<HashedData?, Any?> {
    /**
     * Casts the stored receiver to the nullable companion, so any other receiver fails with
     * ClassCastException; a null argument comes back as null.
     */
    public override fun invoke(p0: HashedData?): VersionedSerializationGeneratedHashedDataNullable? =
        (this.receiver as VersionedSerializationGeneratedHashedDataNullable.Companion).fromOriginal(p0)
}
