/*
 * Nullable-typed mirror of UserSawRationaleHolder, used by the nullable serializer. It carries the
 * same sawRationale flag, but its creator accepts and returns nullable types.
 */
package com.evrinor.generated.serialization.versioned.identity_client

import com.evrinor.identity.client.common.statemachine.IdentitySubMachine.UserSawRationaleHolder
import com.evrinor.utils.versioning.DataClassClone
import com.evrinor.utils.versioning.DataClassCloneCreator
import kotlinx.serialization.Serializable

/**
 * Generated file by versioned library.
 */

@Serializable
data class VersionedSerializationGeneratedUserSawRationaleHolderNullable(
    val sawRationale: Boolean): DataClassClone<UserSawRationaleHolder?> {

    /**
     * Always returns a non-null holder, even though the declared return type is nullable.
     */
    override fun toOriginal(): UserSawRationaleHolder? {
        val original = UserSawRationaleHolder(
            sawRationale = sawRationale)
        return original
    }

    companion object : DataClassCloneCreator<UserSawRationaleHolder?> {
        override fun fromOriginal(original: UserSawRationaleHolder?): VersionedSerializationGeneratedUserSawRationaleHolderNullable? {
            // A null holder maps to a null clone rather than an instance, so the nullable-wrapped
            // serializer encodes it as null.
            if(original == null) {
                return null
            }
            val clone = VersionedSerializationGeneratedUserSawRationaleHolderNullable(
                sawRationale = original.sawRationale)
            return clone
        }
    }
}
