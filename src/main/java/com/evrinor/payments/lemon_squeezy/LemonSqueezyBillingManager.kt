/*
 * Adapts the client forwarding use case to the shared billing interface: offers come from the
 * product variants it fetches, and checkout returns the URL from the checkout object it yields.
 * Every call goes straight through the injected client, and nothing is cached between calls.
 */
package com.evrinor.payments.lemon_squeezy

import com.evrinor.payments.BillingManager
import com.evrinor.payments.integrations.lemon_squeezy.forwarding.LemonSqueezyProductInformationForwarderUseCase
import com.evrinor.utils.logging.LoggerFactory

class LemonSqueezyBillingManager(private val useCase: LemonSqueezyProductInformationForwarderUseCase.Client) :
    BillingManager<LemonSqueezySubscriptionOffer, LemonSqueezyRunningSubscription> {

    val logger = LoggerFactory.createLogger("LemonSqueezyBillingManager")

    override suspend fun getAvailableSubscriptions(): List<LemonSqueezySubscriptionOffer> {
        val variants = useCase.getProductVariants()
        // Maps each product one-to-one to an offer that keeps its name and variant id, so order
        // and count match the fetched list; an empty product list gives no offers.
        return variants.products.map {
            LemonSqueezySubscriptionOffer(
                name = it.name,
                variantId = it.variantId
            )
        }
    }

    override suspend fun getRunningSubscriptions(): List<LemonSqueezyRunningSubscription> {
        return emptyList()
    }

    override suspend fun redirectToCheckout(variantId: String): String {
        val checkout = useCase.getRedirectUrl(variantId)
        return checkout.url

    }

    override suspend fun launchSubscriptionManager() {
        TODO("Not yet implemented")
    }

    override suspend fun cancelSubscription(runningSubscription: LemonSqueezyRunningSubscription) {
        TODO("Not yet implemented")
    }

    override suspend fun subscribeTo(subscriptionOffer: LemonSqueezySubscriptionOffer) {
        TODO("Not yet implemented")
    }
}
