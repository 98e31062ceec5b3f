/*
 * Brings any stored subscription record into the current EvriNorSubscription shape. Records
 * already in that shape pass through unchanged. Records in either older shape, V0 or V1, are
 * replaced by one fixed admin grant: system user, professional product now and free from the next
 * billing cycle, running from the distant past to a fixed end instant. Only the subscription ID is
 * taken from the old data, and only when it has exactly 45 characters.
 */
package com.evrinor.payments.model

import com.evrinor.common.model.user.EvriNorUserId
import com.evrinor.common.model.user.PrivilegedUserId
import com.evrinor.kotlin.crypto.util.LibsodiumRandom
import com.evrinor.utils.conversion.toBase64String
import kotlinx.datetime.Instant

object EvriNorSubscriptionUpgrader {
    /**
     * The result depends only on the runtime type of data, and the V0 and V1 branches build
     * identical records apart from the ID they read.
     */
    fun upgrade(data: EvriNorSubscriptionDataModelMarker): EvriNorSubscription {
        return when (data) {
            is  EvriNorSubscription -> {
                // The same instance is returned, so callers get no copy.
                data
            }
            is EvriNorSubscriptionV0 -> {
                // An ID of any other length, including an empty one, is replaced with 32 random
                // bytes from LibsodiumRandom encoded by toBase64String, so each upgrade of such a
                // record yields a different ID.
                val newSubscriptionId = if (data.subscriptionId.length !=45)  {
                    LibsodiumRandom.buf(32).toBase64String()
                } else {
                    data.subscriptionId
                }
                EvriNorSubscription(
                    userId = EvriNorUserId.SYSTEM,
                    subscriptionId = newSubscriptionId,
                    product = MementoSubscriptionsProducts.Version1.PROFESSIONAL.product,
                    nextBillingCycleProduct = MementoSubscriptionsProducts.Version1.FREE.product,
                    merchantOfRecord = MerchantOfRecord.ADMIN,
                    merchantSubscriptionId = "BetaAward",
                    merchantCustomData = AdminMerchantSubscriptionCustomData(
                        grantedBy = PrivilegedUserId.SYSTEM,
                        reason = "Upgrading from V0 - Granting free beta award"
                    ),
                    subscriptionState = SubscriptionState.RUNNING,
                    subscriptionStartTime = Instant.DISTANT_PAST,
                    subscriptionEndTime = Instant.parse("2024-09-01T00:00:00Z")
                )
            }
            is EvriNorSubscriptionV1 -> {
                // Same 45-character rule and random replacement as the V0 branch.
                val newSubscriptionId = if (data.subscriptionId.length !=45)  {
                    LibsodiumRandom.buf(32).toBase64String()
                } else {
                    data.subscriptionId
                }
                EvriNorSubscription(
                    userId = EvriNorUserId.SYSTEM,
                    subscriptionId = newSubscriptionId,
                    product = MementoSubscriptionsProducts.Version1.PROFESSIONAL.product,
                    nextBillingCycleProduct = MementoSubscriptionsProducts.Version1.FREE.product,
                    merchantOfRecord = MerchantOfRecord.ADMIN,
                    merchantSubscriptionId = "BetaAward",
                    merchantCustomData = AdminMerchantSubscriptionCustomData(
                        grantedBy = PrivilegedUserId.SYSTEM,
                        reason = "Upgrading from V0 - Granting free beta award"
                    ),
                    subscriptionState = SubscriptionState.RUNNING,
                    subscriptionStartTime = Instant.DISTANT_PAST,
                    subscriptionEndTime = Instant.parse("2024-09-01T00:00:00Z")
                )
            }
        }
    }
}
