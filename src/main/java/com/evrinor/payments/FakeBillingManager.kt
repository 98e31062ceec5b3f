/*
 * Implements BillingManager for FakeBillingOffer and FakeRunningSubscription, keeping no state:
 * both list calls return empty lists, and subscribe, cancel and launch return without doing
 * anything.
 */
package com.evrinor.payments

class FakeBillingManager : BillingManager<FakeBillingOffer, FakeRunningSubscription> {
    override suspend fun getAvailableSubscriptions(): List<FakeBillingOffer> {
        return emptyList()
    }

    override suspend fun getRunningSubscriptions(): List<FakeRunningSubscription> {
        return emptyList()
    }

    override suspend fun redirectToCheckout(variantId: String): String {
        TODO("Not yet implemented")
    }

    override suspend fun subscribeTo(subscriptionOffer: FakeBillingOffer) {
    }

    override suspend fun cancelSubscription(runningSubscription: FakeRunningSubscription) {
    }

    override suspend fun launchSubscriptionManager() {
    }
}
