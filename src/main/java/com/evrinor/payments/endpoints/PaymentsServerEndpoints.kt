/*
 * Defines the route table the payments server exposes. It has a public group under the v1 base
 * plus "payments", which holds Lemon Squeezy, App Store and Play Store holders, and an admin
 * group. Every nested holder takes PaymentsEndpoints.complete as its base, so changing that
 * object's arguments moves all routes here. Braced segments in the paths are Ktor path parameters.
 */
package com.evrinor.payments.endpoints

import com.evrinor.common.routing.CommonApiEndpoints
import com.evrinor.common.routing.RouteHolder
import io.ktor.http.HttpMethod

object PaymentsServerEndpoints {
    object PaymentsEndpoints : RouteHolder(CommonApiEndpoints.baseV1, "payments") {

        object LemonSqueezyEndpoints : RouteHolder(PaymentsEndpoints.complete, "lemonSqueezy") {
            val getProductVariants = route(HttpMethod.Get, "productVariants")
            /**
             * Unlike the client-facing template, this one also carries {userId}.
             */
            val getCheckoutUrl = route(HttpMethod.Get, "variant/{variantId}/user/{userId}")

            /**
             * These nine POST routes mirror ExternalServerEndpoints.PaymentForwarderEndpoints name
             * for name.
             */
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

        object AppStoreEndpoints : RouteHolder(PaymentsEndpoints.complete, "appstore") {
            /**
             * The client-side App Store holder repeats only clientNotifications, so this
             * notification route exists only here.
             */
            val notification = route(HttpMethod.Post, "notifications")
            val clientNotifications = route(HttpMethod.Post, "clientNotifications")
        }

        object PlayStoreEndpoints : RouteHolder(PaymentsEndpoints.complete, "playstore") {
            val notification = route(HttpMethod.Post, "notifications")
            val clientNotifications = route(HttpMethod.Post, "clientNotifications")
        }
    }

    /**
     * Builds on PaymentsEndpoints.complete with an "admin" segment, so every admin route extends
     * the public payments base.
     */
    object AdminEndpoints : RouteHolder(PaymentsEndpoints.complete, "admin") {
        /**
         * This inner object is not a RouteHolder, so its route calls resolve to the enclosing
         * AdminEndpoints and use its base.
         */
        object PaymentsAdminUseCaseEndpoints {
            val getSubscriptionsForUser = route(HttpMethod.Get, "user/{userId}/subscriptions")
            val getPaymentEventsForUser = route(HttpMethod.Get, "user/{userId}/subscriptions/payments")
            val getSubscriptionEventsForUser = route(HttpMethod.Get, "user/{userId}/subscriptions/events")
            val getPaymentEventsForUserAndSubscription = route(HttpMethod.Get, "user/{userId}/subscriptions/{subscriptionId}/payments")
            val getSubscriptionEventsForUserAndSubscription = route(HttpMethod.Get, "user/{userId}/subscriptions/{subscriptionId}/events")

            /**
             * Shares its path with getSubscriptionsForUser, so only the POST method tells granting
             * apart from listing.
             */
            val grantSubscriptionToUser = route(HttpMethod.Post, "user/{userId}/subscriptions")

            val getSubscriptionCount = route(HttpMethod.Post, "subscriptions/count")

            /**
             * Addresses one subscription by both {userId} and {subscriptionId}, the same pair the
             * per-subscription event and payment routes use.
             */
            val cancelSubscription = route(HttpMethod.Patch, "user/{userId}/subscriptions/{subscriptionId}")
        }
    }



}
