// Stand-in for the maker's payments server and the Lemon Squeezy store behind it, which no one
// outside the maker can run. Part of the stand-in server (see StandInServer.kt): it answers the
// payments routes the app calls (through the memento server) with the products of the first
// commit's FakeLemonSqueezyProductInformationUseCaseServer and a checkout page of its own that
// completes nothing, so no call of the app makes a user paid.
package com.evrinor.stubs.server.billing

import com.evrinor.common.model.general.EmptyResponse
import com.evrinor.payments.endpoints.ClientUsePaymentForwarderEndpoints
import com.evrinor.payments.integrations.lemon_squeezy.FakeLemonSqueezyProductInformationUseCaseServer
import com.evrinor.payments.integrations.lemon_squeezy.LemonSqueezyCheckout
import com.evrinor.payments.integrations.lemon_squeezy.LemonSqueezyProduct
import com.evrinor.payments.integrations.lemon_squeezy.LemonSqueezyProductInformationUseCase
import com.evrinor.stubs.server.SignedReplies
import com.evrinor.stubs.server.StandInService
import io.javalin.Javalin
import io.javalin.http.NotFoundResponse
import java.net.URLEncoder

/**
 * address gives the server's own address, on which the checkout pages are.
 */
class BillingStandIn(private val replies: SignedReplies, private val address: () -> String) : StandInService {
    private val products = FakeLemonSqueezyProductInformationUseCaseServer()

    private fun product(variantId: String): LemonSqueezyProduct? = products.getProductVariants().products.find { it.variantId == variantId }

    override fun install(app: Javalin) {
        val lemonSqueezy = ClientUsePaymentForwarderEndpoints.LemonSqueezyEndpoints
        replies.route(app, lemonSqueezy.getProductVariants) { ctx ->
            replies.requestSigner(ctx)
            products.getProductVariants()
        }
        // The memento server adds the caller's user id, as the payments server's checkout asks.
        replies.route(app, lemonSqueezy.getCheckoutUrl) { ctx ->
            val (userId, _) = replies.requestSigner(ctx)
            val variantId = ctx.pathParam("variantId")
            product(variantId) ?: throw LemonSqueezyProductInformationUseCase.LemonSqueezyGetRedirectUrlFailedException()
            LemonSqueezyCheckout("${address()}$CHECKOUT_PATH/$variantId?user=${URLEncoder.encode(userId, Charsets.UTF_8)}")
        }
        app.get("$CHECKOUT_PATH/{variantId}") { ctx ->
            val product = product(ctx.pathParam("variantId")) ?: throw NotFoundResponse("Unknown variant")
            ctx.html("<h1>mementō ${product.name}</h1><p>Stand-in checkout: nothing is charged and no subscription starts.</p>")
        }
        // Purchases in the app stores (mobile apps) are taken and change nothing.
        replies.route(app, ClientUsePaymentForwarderEndpoints.AppStoreEndpoints.clientNotifications) { ctx ->
            replies.requestSigner(ctx)
            EmptyResponse
        }
        replies.route(app, ClientUsePaymentForwarderEndpoints.PlayStoreEndpoints.clientNotifications) { ctx ->
            replies.requestSigner(ctx)
            EmptyResponse
        }
    }

    companion object {
        const val CHECKOUT_PATH = "/billing/checkout"
    }
}
