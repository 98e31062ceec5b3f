/*
 * Holds a serializable user record: identity, activation, registered devices, extra information,
 * account-reset state and a connector or reset code with its creation time, which is serialized as
 * an ISO-8601 instant.
 */
package com.evrinor.common.model.user

import com.evrinor.common.model.crypto.Device
import com.evrinor.common.model.general.Transmittable
import com.evrinor.generated.serialization.versioned.evrinor_common.DeviceDataModelMarkerSerializer
import kotlinx.datetime.Instant
import kotlinx.datetime.serializers.InstantIso8601Serializer
import kotlinx.serialization.Serializable

/**
 * With only userId and username given, the user is inactive, has no devices or extra information,
 * no reset requested, no code or timestamp, and deviceLimit 1u.
 */
@Serializable
data class IdentityUser(
    val userId: EvriNorUserId,
    val username: String,

    val active: Boolean = false,
    val deviceList: List<@Serializable(with = DeviceDataModelMarkerSerializer::class) Device> = listOf(),
    val additionalInformation: List<AdditionalInformation> = listOf(),
    val accountResetRequested: Boolean = false,
    val connectorOrResetCode: String? = null,
    @Serializable(with = InstantIso8601Serializer::class)
    val connectorCodeCreationInstant: Instant? = null,
    val deviceLimit: UInt = 1u
): Transmittable
