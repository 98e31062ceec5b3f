/*
 * Declares the payment routes that clients call, as nested route holders under the v1 base plus a
 * "payments" segment. The Lemon Squeezy group builds on this object's own complete value. The App
 * Store and Play Store groups build on PaymentsServerEndpoints.PaymentsEndpoints.complete, which
 * is made from the same two arguments.
 */
package com.evrinor.payments.endpoints

import com.evrinor.common.routing.CommonApiEndpoints
import com.evrinor.common.routing.RouteHolder
import io.ktor.http.HttpMethod

object ClientUsePaymentForwarderEndpoints : RouteHolder(CommonApiEndpoints.baseV1, "payments") {


    object LemonSqueezyEndpoints : RouteHolder(ClientUsePaymentForwarderEndpoints.complete, "lemonSqueezy") {
        val getProductVariants = route(HttpMethod.Get, "productVariants")
        /**
         * Unlike the server's getCheckoutUrl, this template has only {variantId} and no {userId}
         * segment.
         */
        val getCheckoutUrl = route(HttpMethod.Get, "variant/{variantId}")
    }

    object AppStoreEndpoints : RouteHolder(PaymentsServerEndpoints.PaymentsEndpoints.complete, "appstore") {
        val clientNotifications = route(HttpMethod.Post, "clientNotifications")
    }

    object PlayStoreEndpoints : RouteHolder(PaymentsServerEndpoints.PaymentsEndpoints.complete, "playstore") {
        val clientNotifications = route(HttpMethod.Post, "clientNotifications")
    }
}
