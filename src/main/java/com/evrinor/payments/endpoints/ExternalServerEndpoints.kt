/*
 * Lists the POST routes for subscription notifications. They are split into two route holders that
 * both take ExternalServerEndpoints.complete as their base and differ only by a "notifications" or
 * "lemonSqueezy" segment. Each route pairs a method with a relative path and is built when its
 * object is first accessed, as Kotlin initializes objects lazily.
 */
package com.evrinor.payments.endpoints

import com.evrinor.common.routing.CommonApiEndpoints
import com.evrinor.common.routing.RouteHolder
import io.ktor.http.HttpMethod

object ExternalServerEndpoints : RouteHolder(CommonApiEndpoints.baseV1, "payments") {

    /**
     * Holds five subscription lifecycle routes, with no subscriptionChanged route and no payment
     * routes.
     */
    object UpdateSubscriptionNotificationEndpoints : RouteHolder(ExternalServerEndpoints.complete, "notifications") {
        val subscriptionCreated = route(HttpMethod.Post, "subscriptionCreated")
        val subscriptionCanceled = route(HttpMethod.Post, "subscriptionCanceled")
        val subscriptionResumed = route(HttpMethod.Post, "subscriptionResumed")
        val subscriptionUpdated = route(HttpMethod.Post, "subscriptionUpdated")
        val subscriptionExpired = route(HttpMethod.Post, "subscriptionExpired")
    }

    /**
     * Its nine route names match PaymentsServerEndpoints.PaymentsEndpoints.LemonSqueezyEndpoints,
     * and it is built from the same chain of base arguments: baseV1, then "payments", then
     * "lemonSqueezy".
     */
    object PaymentForwarderEndpoints : RouteHolder(ExternalServerEndpoints.complete, "lemonSqueezy") {
        val subscriptionCreated = route(HttpMethod.Post, "subscriptionCreated")
        val subscriptionChanged = route(HttpMethod.Post, "subscriptionChanged")
        val subscriptionCanceled = route(HttpMethod.Post, "subscriptionCanceled")
        val subscriptionResumed = route(HttpMethod.Post, "subscriptionResumed")
        val subscriptionExpired = route(HttpMethod.Post, "subscriptionExpired")
        val subscriptionUpdated = route(HttpMethod.Post, "subscriptionUpdated")
        val subscriptionPaymentSuccess = route(HttpMethod.Post, "subscriptionPaymentSuccess")
        val subscriptionPaymentFailed = route(HttpMethod.Post, "subscriptionPaymentFailed")
        val subscriptionPaymentRefunded = route(HttpMethod.Post, "subscriptionPaymentRefunded")
    }
}
