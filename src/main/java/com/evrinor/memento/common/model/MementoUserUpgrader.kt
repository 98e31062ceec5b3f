package com.evrinor.memento.common.model

import com.evrinor.common.model.user.PrivilegedUserId
import com.evrinor.payments.model.AdminMerchantSubscriptionCustomData
import com.evrinor.payments.model.EvriNorSubscription
import com.evrinor.payments.model.MementoSubscriptionsProducts
import com.evrinor.payments.model.MerchantOfRecord
import com.evrinor.payments.model.SubscriptionState
import com.evrinor.utils.logging.Logger
import com.evrinor.utils.logging.LoggerFactory
import kotlinx.datetime.Instant

object MementoUserUpgrader {
    val logger: Logger = LoggerFactory.createLogger("MementoUserUpgrader")

    /**
     * Maps any stored version to the current MementoUser. A current instance is returned
     * unchanged.
     */
    fun upgrade(data: MementoUserDataModelMarker): MementoUser {
        // Exhaustive over the sealed marker, so a new version will not compile here until it gets
        // a branch. For a V0 user, the subscription and merchant subscription ids both reuse the identity id, so
        // repeated upgrades give the same ids. The start time is carried over from the old
        // subscription's validFrom.
        return when (data) {
            is MementoUser -> {
                data
            }
            is MementoUserV0 -> {
                // Version 0 users get an admin-granted professional subscription with a fixed end date
                MementoUser(
                    identityUserId = data.identityUserId,
                    devicePublicKey = data.devicePublicKey,
                    registrationRequest = data.registrationRequest,
                    subscription = EvriNorSubscription(
                        userId = data.identityUserId,
                        subscriptionId = data.identityUserId.id,
                        product = MementoSubscriptionsProducts.Version1.PROFESSIONAL.product,
                        nextBillingCycleProduct = MementoSubscriptionsProducts.Version1.PROFESSIONAL.product,
                        merchantOfRecord = MerchantOfRecord.ADMIN,
                        merchantSubscriptionId = data.identityUserId.id,
                        merchantCustomData = AdminMerchantSubscriptionCustomData(
                            grantedBy = PrivilegedUserId.SYSTEM,
                            reason = "Versioned data upgrade - Beta tester award"
                        ),
                        subscriptionState = SubscriptionState.RUNNING,
                        subscriptionStartTime = data.subscription.validFrom,
                        subscriptionEndTime = Instant.parse("2024-09-01T00:00:00Z")
                    ),
                    encryptedRemoteStorageProvidersRecords = data.encryptedRemoteStorageProvidersRecords,
                    userSyncState = data.userSyncState
                )
            }
        }
    }
}
