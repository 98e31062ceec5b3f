/*
 * Defines the data shapes and the server and client contracts for administrative subscription
 * operations: listing a user's subscriptions, payments and subscription events, granting or
 * cancelling a subscription, and counting subscriptions. The response wrappers are @Serializable
 * and implement Transmittable, while the two request classes are only @Serializable. Server and
 * Client declare the same operations with matching parameters. On Client every method suspends; on
 * Server only grant and cancel do, so there the three reads and the count are plain blocking
 * calls.
 */
package com.evrinor.payments.usecase.admin

import com.evrinor.common.architecture.ClientUseCase
import com.evrinor.common.architecture.ServerUseCase
import com.evrinor.common.architecture.UseCase
import com.evrinor.common.model.general.Transmittable
import com.evrinor.common.model.user.EvriNorUserId
import com.evrinor.common.model.user.PrivilegedUserId
import com.evrinor.generated.serialization.versioned.payments_common.EvriNorSubscriptionDataModelMarkerSerializer
import com.evrinor.payments.model.AdminCancellationReason
import com.evrinor.payments.model.EvriNorSubscription
import com.evrinor.payments.model.EvriNorSubscriptionRequest
import com.evrinor.payments.model.PaymentEvent
import com.evrinor.payments.model.SubscriptionEvent
import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

object PaymentsAdminUseCase: UseCase {
    /**
     * Each list element is written with EvriNorSubscriptionDataModelMarkerSerializer rather than
     * the default serializer, the same as the single subscription in GrantedSubscription.
     */
    @Serializable
    data class UserSubscriptionList(
        val userId: EvriNorUserId,
        val retrievedAt: Instant,
        val subscriptions: List<@Serializable(with = EvriNorSubscriptionDataModelMarkerSerializer::class) EvriNorSubscription>
    ) : Transmittable

    /**
     * Pairs a subscription's payment events with the user and subscription they were fetched for
     * and the time of retrieval, so the list describes itself when it is sent.
     */
    @Serializable
    data class SubscriptionPaymentsList(
        val userId: EvriNorUserId,
        val subscriptionId: String,
        val retrievedAt: Instant,
        val paymentEvents: List<PaymentEvent>
    ) : Transmittable

    @Serializable
    data class SubscriptionEventsList(
        val userId: EvriNorUserId,
        val subscriptionId: String,
        val retrievedAt: Instant,
        val subscriptionsEvents: List<SubscriptionEvent>
    ) : Transmittable

    @Serializable
    data class GrantedSubscription(
        @Serializable(with = EvriNorSubscriptionDataModelMarkerSerializer::class)
        val subscription: EvriNorSubscription
    ) : Transmittable

    /**
     * The count is unsigned, so it can never be decoded as a negative value.
     */
    @Serializable
    data class SubscriptionCountResponse(
        val count: ULong
    ) : Transmittable

    @Serializable
    data class GrantSubscriptionRequest(
        val userId: EvriNorUserId,
        val subscription: EvriNorSubscriptionRequest,
        val immediate: Boolean
    )

    /**
     * Carries no admin id, while cancelSubscriptionForUser takes adminId as a separate argument,
     * so whoever turns this request into that call must supply it.
     */
    @Serializable
    data class CancelSubscriptionRequest(
        val userId: EvriNorUserId,
        val subscriptionId: String,
        val reasonExplanation: String,
        val cancellationReason: AdminCancellationReason
    )

    interface Server: ServerUseCase {
        /**
         * The last argument defaults to null, so callers may leave it out; the Client version has
         * the same default.
         */
        fun getSubscriptionsForForUser(userId: EvriNorUserId, last: UInt? = null): List<EvriNorSubscription>
        fun getPaymentsForUsersSubscription(userId: EvriNorUserId, subscriptionId: String): List<PaymentEvent>
        fun getSubscriptionEventsForUsersSubscription(userId: EvriNorUserId, subscriptionId: String): List<SubscriptionEvent>

        /**
         * Returns GrantedSubscription rather than a bare EvriNorSubscription, so the result
         * already carries that wrapper's marker serializer annotation.
         */
        suspend fun grantSubscriptionToUser(userId: EvriNorUserId, subscriptionRequest: EvriNorSubscriptionRequest, immediate: Boolean): GrantedSubscription
        suspend fun cancelSubscriptionForUser(userId: EvriNorUserId, subscriptionId: String, adminId: PrivilegedUserId, reasonExplanation: String, cancellationReason: AdminCancellationReason)

        fun getSubscriptionCount(): ULong
    }

    /**
     * Must stay in step with Server: each operation here has the same name and parameters, and
     * differs only in being suspend.
     */
    interface Client: ClientUseCase {
        suspend fun getSubscriptionsForForUser(userId: EvriNorUserId, last: UInt? = null): List<EvriNorSubscription>
        suspend fun getPaymentsForUsersSubscription(userId: EvriNorUserId, subscriptionId: String): List<PaymentEvent>
        suspend fun getSubscriptionEventsForUsersSubscription(userId: EvriNorUserId, subscriptionId: String): List<SubscriptionEvent>

        suspend fun grantSubscriptionToUser(userId: EvriNorUserId, subscriptionRequest: EvriNorSubscriptionRequest, immediate: Boolean): GrantedSubscription
        suspend fun cancelSubscriptionForUser(userId: EvriNorUserId, subscriptionId: String, adminId: PrivilegedUserId, reasonExplanation: String, cancellationReason: AdminCancellationReason)

        suspend fun getSubscriptionCount(): ULong
    }
}
