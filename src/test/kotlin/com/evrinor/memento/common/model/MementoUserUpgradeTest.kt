/*
 * Checks versioned serialization of the Memento user. A version-0 user, wrapped in a version/data
 * object, must decode as the current user with its subscription converted. It must then re-encode
 * as version 1 and decode the same way, both inside a sync state and through the nullable marker
 * serializer. An unknown version must fail. Crypto is initialised before each test with the same
 * Json used for all encoding.
 */
package com.evrinor.memento.common.model

import com.evrinor.common.serialization.evrinorCommonSerializersModule
import com.evrinor.common.test.commonTestDeviceKeyPair
import com.evrinor.common.test.commonTestUserDevice
import com.evrinor.common.test.commonTestUserUniversalKeySet
import com.evrinor.common.test.commonTestUserUserId
import com.evrinor.crypto.ppe.CryptoInitializer
import com.evrinor.crypto.ppe.signatures.CryptoSignature
import com.evrinor.crypto.ppe.signatures.SignedData
import com.evrinor.generated.serialization.versioned.memento_common.MementoUserDataModelMarkerNullableSerializer
import com.evrinor.memento.common.usecase.user.MementoUserCreationRequest
import com.evrinor.memento.common.usecase.user.MementoUserSyncState
import com.evrinor.payments.model.AdminMerchantSubscriptionCustomData
import com.evrinor.payments.model.MementoSubscriptionsProducts
import com.evrinor.payments.model.MerchantOfRecord
import com.evrinor.payments.model.SubscriptionState
import com.evrinor.utils.versioning.VersionedSerializationException
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlinx.datetime.Instant
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * The test builds the deprecated version-0 type and casts the untyped signing result to a typed
 * `SignedData`.
 */
@Suppress("DEPRECATION", "UNCHECKED_CAST")
class MementoUserUpgradeTest {
    private val json = Json { serializersModule = evrinorCommonSerializersModule }

    @BeforeTest
    fun start() {
        CryptoInitializer.initialize(json)
    }

    /**
     * Builds the stored form: the version number beside the serialized payload under "data".
     */
    private fun stored(version: Int, data: JsonElement) = buildJsonObject {
        put("version", version)
        put("data", data)
    }

    @Test
    fun aVersion0UserIsUpgradedOnRead() {
        val request = MementoUserCreationRequest(commonTestUserDevice, Instant.parse("2023-05-01T10:00:00Z"))
        // The request is signed as its Json string, and decoding must give back the same signed
        // value.
        val signedRequest = CryptoSignature.signString(
            json.encodeToString(MementoUserCreationRequest.serializer(), request),
            commonTestUserUniversalKeySet.signatureKeyPair.secretKey
        ) as SignedData<MementoUserCreationRequest>
        val validFrom = Instant.parse("2023-06-01T00:00:00Z")
        val userV0 = MementoUserV0(
            identityUserId = commonTestUserUserId,
            devicePublicKey = commonTestDeviceKeyPair.publicKey,
            registrationRequest = signedRequest,
            subscription = MementoSubscription(SubscriptionType.PERSONAL, validFrom, Instant.parse("2024-06-01T00:00:00Z"))
        )
        val storedV0 = stored(0, json.encodeToJsonElement(MementoUserV0.serializer(), userV0))

        // Reading version 0 through the current serializer runs the upgrade.
        val user = json.decodeFromJsonElement(MementoUser.serializer(), storedV0)
        assertEquals(commonTestUserUserId, user.identityUserId)
        assertEquals(signedRequest, user.registrationRequest)
        val subscription = user.subscription!!
        // The subscription's user id is taken from the user's identity id.
        assertEquals(commonTestUserUserId, subscription.userId)
        // The test expects a version-0 personal subscription to become the professional product,
        // sold by the admin merchant and running.
        assertEquals(MementoSubscriptionsProducts.Version1.PROFESSIONAL.product, subscription.product)
        assertEquals(MerchantOfRecord.ADMIN, subscription.merchantOfRecord)
        assertEquals(SubscriptionState.RUNNING, subscription.subscriptionState)
        assertEquals(validFrom, subscription.subscriptionStartTime)
        // The start time is kept, but the end moves three months past the stored 2024-06-01 to
        // 2024-09-01.
        assertEquals(Instant.parse("2024-09-01T00:00:00Z"), subscription.subscriptionEndTime)
        assertEquals(AdminMerchantSubscriptionCustomData::class, subscription.merchantCustomData::class)

        // The upgraded user is written as version 1 and read back unchanged, also inside a sync state.
        val written = json.encodeToJsonElement(MementoUser.serializer(), user)
        // Re-encoding wraps the same payload with version 1.
        assertEquals(stored(1, (written as kotlinx.serialization.json.JsonObject)["data"]!!), written)
        assertEquals(user, json.decodeFromJsonElement(MementoUser.serializer(), written))
        // A version-0 sync state holding the version-0 user envelope under "mementoUser" upgrades
        // the nested user too.
        val syncState = stored(0, buildJsonObject { put("mementoUser", storedV0) })
        assertEquals(user, json.decodeFromJsonElement(MementoUserSyncState.serializer(), syncState).mementoUser)
        assertEquals(user, json.decodeFromJsonElement(MementoUserDataModelMarkerNullableSerializer, storedV0))
        // The nullable marker serializer maps Json null to null.
        assertNull(json.decodeFromString(MementoUserDataModelMarkerNullableSerializer, "null"))

        // A version with no known reader throws instead of guessing a format.
        assertFailsWith<VersionedSerializationException.UnsupportedVersionException> {
            json.decodeFromJsonElement(MementoUser.serializer(), stored(7, storedV0["data"]!!))
        }
    }
}
