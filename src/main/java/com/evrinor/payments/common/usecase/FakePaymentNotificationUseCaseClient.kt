/*
 * No-op UpdateSubscriptionUseCase.Client whose two callbacks return at once, so subscription
 * created and updated notifications are dropped.
 */
package com.evrinor.payments.common.usecase

import com.evrinor.common.model.user.EvriNorUserId
import com.evrinor.payments.model.EvriNorSubscription

class FakePaymentNotificationUseCaseClient : UpdateSubscriptionUseCase.Client {
    override suspend fun subscriptionCreated(userId: EvriNorUserId, subscription: EvriNorSubscription) {
        //Do nothing
    }

    override suspend fun subscriptionUpdated(userId: EvriNorUserId, subscription: EvriNorSubscription) {
        //Do nothing
    }
}
