// Stand-in for the maker's payments server and the Lemon Squeezy store behind it, which no one
// outside the maker can run. Part of the stand-in server (see StandInServer.kt): it answers the
// payments routes the app calls (through the memento server) with the products of the first
// commit's FakeLemonSqueezyProductInformationUseCaseServer and a checkout page of its own that
// completes nothing, so no call of the app makes a user paid: only a test's own call (subscribe)
// starts a subscription, of which it tells the memento server as the payments server does.
package com.evrinor.stubs.server.billing

import com.evrinor.common.model.general.EmptyResponse
import com.evrinor.common.model.user.EvriNorUserId
import com.evrinor.payments.endpoints.ClientUsePaymentForwarderEndpoints
import com.evrinor.payments.integrations.lemon_squeezy.FakeLemonSqueezyProductInformationUseCaseServer
import com.evrinor.payments.integrations.lemon_squeezy.LemonSqueezyCheckout
import com.evrinor.payments.integrations.lemon_squeezy.LemonSqueezyProduct
import com.evrinor.payments.common.usecase.UpdateSubscriptionUseCase
import com.evrinor.payments.integrations.getEvriNorProductBasedOnMerchantResponse
import com.evrinor.payments.integrations.lemon_squeezy.LemonSqueezyProductInformationUseCase
import com.evrinor.payments.model.EvriNorSubscription
import com.evrinor.payments.model.LemonSqueezyMerchantSubscriptionCustomData
import com.evrinor.payments.model.MerchantOfRecord
import com.evrinor.payments.model.SubscriptionState
import com.evrinor.stubs.server.SignedReplies
import com.evrinor.stubs.server.StandInService
import io.javalin.Javalin
import io.javalin.http.NotFoundResponse
import java.net.URLEncoder
import java.util.UUID
import kotlin.time.Duration.Companion.days
import kotlinx.datetime.Clock

/**
 * memento is the memento server the subscriptions are told to; address gives the server's own
 * address, on which the checkout pages are.
 */
class BillingStandIn(
    private val replies: SignedReplies,
    private val memento: UpdateSubscriptionUseCase.Server,
    private val address: () -> String,
) : StandInService {
    private val products = FakeLemonSqueezyProductInformationUseCaseServer()

    private fun product(variantId: String): LemonSqueezyProduct? = products.getProductVariants().products.find { it.variantId == variantId }

    /**
     * What a paid checkout of the variant would start for the user, with its manage and update pages
     * on the stand-in (they too complete nothing).
     */
    suspend fun subscribe(userId: EvriNorUserId, variantId: String): EvriNorSubscription {
        val product = getEvriNorProductBasedOnMerchantResponse(STORE_PRODUCT_ID, variantId)
        val id = UUID.randomUUID().toString()
        val now = Clock.System.now()
        val subscription = EvriNorSubscription(
            userId = userId,
            subscriptionId = id,
            product = product,
            nextBillingCycleProduct = product,
            merchantOfRecord = MerchantOfRecord.LEMON_SQUEEZY,
            merchantSubscriptionId = id,
            merchantCustomData = LemonSqueezyMerchantSubscriptionCustomData(
                priceId = null,
                manageSubscriptionUrl = "${address()}$SUBSCRIPTION_PATH/$id/manage",
                updateSubscriptionUrl = "${address()}$SUBSCRIPTION_PATH/$id/update",
            ),
            subscriptionState = SubscriptionState.RUNNING,
            subscriptionStartTime = now,
            subscriptionEndTime = now + 30.days,
        )
        memento.subscriptionCreated(userId, subscription)
        return subscription
    }

    override fun install(app: Javalin) {
        val lemonSqueezy = ClientUsePaymentForwarderEndpoints.LemonSqueezyEndpoints
        replies.route(app, lemonSqueezy.getProductVariants) { ctx ->
            replies.requestDevice(ctx)
            products.getProductVariants()
        }
        // The memento server adds the caller's user id, as the payments server's checkout asks.
        replies.route(app, lemonSqueezy.getCheckoutUrl) { ctx ->
            val userId = replies.requestDevice(ctx).userId.id
            val variantId = ctx.pathParam("variantId")
            product(variantId) ?: throw LemonSqueezyProductInformationUseCase.LemonSqueezyGetRedirectUrlFailedException()
            LemonSqueezyCheckout("${address()}$CHECKOUT_PATH/$variantId?user=${URLEncoder.encode(userId, Charsets.UTF_8)}")
        }
        app.get("$CHECKOUT_PATH/{variantId}") { ctx ->
            val product = product(ctx.pathParam("variantId")) ?: throw NotFoundResponse("Unknown variant")
            ctx.html("<h1>mementō ${product.name}</h1><p>Stand-in checkout: nothing is charged and no subscription starts.</p>")
        }
        app.get("$SUBSCRIPTION_PATH/{id}/{page}") { ctx ->
            ctx.html("<h1>mementō subscription</h1><p>Stand-in customer portal: nothing changes.</p>")
        }
        // Purchases in the app stores (mobile apps) are taken and change nothing.
        replies.route(app, ClientUsePaymentForwarderEndpoints.AppStoreEndpoints.clientNotifications) { ctx ->
            replies.requestDevice(ctx)
            EmptyResponse
        }
        replies.route(app, ClientUsePaymentForwarderEndpoints.PlayStoreEndpoints.clientNotifications) { ctx ->
            replies.requestDevice(ctx)
            EmptyResponse
        }
    }

    companion object {
        const val CHECKOUT_PATH = "/billing/checkout"
        const val SUBSCRIPTION_PATH = "/billing/subscription"

        /**
         * The store's product of the TEST environment, whose variants the plans are.
         */
        const val STORE_PRODUCT_ID = "109128"
    }
}
