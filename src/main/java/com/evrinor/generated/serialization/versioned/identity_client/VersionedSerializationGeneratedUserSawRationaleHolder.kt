/*
 * Serializable mirror of UserSawRationaleHolder that holds its single sawRationale flag.
 * fromOriginal builds the clone before encoding, and toOriginal rebuilds the holder after
 * decoding, so any change to the holder's fields needs both mappings kept in step.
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
data class VersionedSerializationGeneratedUserSawRationaleHolder(
    val sawRationale: Boolean): DataClassClone<UserSawRationaleHolder> {

    override fun toOriginal(): UserSawRationaleHolder {
        val original = UserSawRationaleHolder(
            sawRationale = sawRationale)
        return original
    }

    /**
     * Supplies the mapToSelf function for UserSawRationaleHolderDataFamilySerializer.
     */
    companion object : DataClassCloneCreator<UserSawRationaleHolder> {
        override fun fromOriginal(original: UserSawRationaleHolder): VersionedSerializationGeneratedUserSawRationaleHolder {
            val clone = VersionedSerializationGeneratedUserSawRationaleHolder(
                sawRationale = original.sawRationale)
            return clone
        }
    }
}
