/*
 * Defines a billing contract, generic over offer and running-subscription types, with suspend
 * calls to list, subscribe, cancel, get a checkout String and open management.
 */
package com.evrinor.payments

interface BillingManager<BillingOfferType : SubscriptionOffer, RunningBillingType : RunningSubscription> {
    suspend fun getAvailableSubscriptions(): List<BillingOfferType>
    suspend fun getRunningSubscriptions(): List<RunningBillingType>

    suspend fun subscribeTo(subscriptionOffer: BillingOfferType)
    suspend fun redirectToCheckout(
        variantId: String
    ): String
    suspend fun cancelSubscription(runningSubscription: RunningBillingType)
    suspend fun launchSubscriptionManager()
}
