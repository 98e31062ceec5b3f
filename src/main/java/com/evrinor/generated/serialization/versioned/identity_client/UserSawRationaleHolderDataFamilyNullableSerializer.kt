/*
 * Serializes a UserSawRationaleHolder that may be null. fromOriginal maps the holder to the
 * Nullable clone. That clone's generated serializer is wrapped with nullable, so a null value can
 * be written and read. The base class records the data under version 0 with no migrations.
 */
package com.evrinor.generated.serialization.versioned.identity_client

import com.evrinor.identity.client.common.statemachine.IdentitySubMachine.UserSawRationaleHolder
import com.evrinor.identity.client.common.statemachine.IdentitySubMachine.UserSawRationaleHolderDataFamily
import com.evrinor.identity.client.common.statemachine.IdentitySubMachine.UserSawRationaleHolderUpgrader
import com.evrinor.utils.versioning.NullableVersionedSerializer
import kotlinx.serialization.builtins.nullable

/**
 * Generated file by versioned library.
 */
object UserSawRationaleHolderDataFamilyNullableSerializer : NullableVersionedSerializer<UserSawRationaleHolderDataFamily, UserSawRationaleHolder>(
    dataClassName = "UserSawRationaleHolderDataFamily",
    dataClassSerializer = VersionedSerializationGeneratedUserSawRationaleHolderNullable.serializer().nullable,
    currentDataClassVersion = 0u,
    migrations = emptyMap(),
    mapToSelf = VersionedSerializationGeneratedUserSawRationaleHolderNullable.Companion::fromOriginal) {

    /**
     * Turns the data-family value into the current holder by delegating to
     * UserSawRationaleHolderUpgrader.
     */
    override fun upgrade(data: UserSawRationaleHolderDataFamily): UserSawRationaleHolder {
        return UserSawRationaleHolderUpgrader.upgrade(data)
    }

}
