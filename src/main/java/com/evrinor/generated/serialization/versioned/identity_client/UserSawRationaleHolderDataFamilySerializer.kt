/*
 * Non-null counterpart of the nullable serializer. fromOriginal turns a UserSawRationaleHolder
 * into VersionedSerializationGeneratedUserSawRationaleHolder, which is encoded with that clone's
 * generated serializer and tagged as version 0 with an empty migration map.
 */
package com.evrinor.generated.serialization.versioned.identity_client

import com.evrinor.identity.client.common.statemachine.IdentitySubMachine.UserSawRationaleHolder
import com.evrinor.identity.client.common.statemachine.IdentitySubMachine.UserSawRationaleHolderDataFamily
import com.evrinor.identity.client.common.statemachine.IdentitySubMachine.UserSawRationaleHolderUpgrader
import com.evrinor.utils.versioning.VersionedSerializer

/**
 * Generated file by versioned library.
 */
object UserSawRationaleHolderDataFamilySerializer : VersionedSerializer<UserSawRationaleHolderDataFamily, UserSawRationaleHolder>(
    dataClassName = "UserSawRationaleHolderDataFamily",
    dataClassSerializer = VersionedSerializationGeneratedUserSawRationaleHolder.serializer(),
    currentDataClassVersion = 0u,
    migrations = emptyMap(),
    mapToSelf = VersionedSerializationGeneratedUserSawRationaleHolder.Companion::fromOriginal) {

    /**
     * Uses the same delegation as the nullable variant, so both serializers upgrade a data-family
     * value through UserSawRationaleHolderUpgrader.
     */
    override fun upgrade(data: UserSawRationaleHolderDataFamily): UserSawRationaleHolder {
        return UserSawRationaleHolderUpgrader.upgrade(data)
    }

}
