/*
 * Defines client and server contracts for subscription lifecycle notifications. Both sides expose
 * the same two suspend calls, keyed by user id, for a created and an updated subscription.
 */
package com.evrinor.payments.common.usecase

import com.evrinor.common.architecture.ClientUseCase
import com.evrinor.common.architecture.ServerUseCase
import com.evrinor.common.architecture.UseCase
import com.evrinor.common.model.user.EvriNorUserId
import com.evrinor.payments.model.EvriNorSubscription

object UpdateSubscriptionUseCase: UseCase {
    /**
     * FakePaymentNotificationUseCaseClient implements this interface with empty bodies.
     */
    interface Client: ClientUseCase {
        suspend fun subscriptionCreated(userId: EvriNorUserId, subscription: EvriNorSubscription)
        suspend fun subscriptionUpdated(userId: EvriNorUserId, subscription: EvriNorSubscription)

    }

    interface Server: ServerUseCase {
        suspend fun subscriptionCreated(userId: EvriNorUserId, subscription: EvriNorSubscription)
        suspend fun subscriptionUpdated(userId: EvriNorUserId, subscription: EvriNorSubscription)
    }
}
