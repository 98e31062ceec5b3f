/*
 * Satisfies the Play Store server interface with no-op bodies. Both calls return immediately and
 * ignore the message or notification passed in.
 */
package com.evrinor.memento.common.usecase.payment.appstore

class FakePlayStoreNotificationUseCaseServer: PlayStoreForwarderUseCase.Server {
    override suspend fun forwardPlayStoreNotificationToPaymentServer(pubSubMessage: String) {
        //intentionally empty
    }

    override suspend fun forwardClientNotificationToPaymentServer(clientNotification: PlayStoreClientNotificationWithUserId) {
        //intentionally empty
    }

}
