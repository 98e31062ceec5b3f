/*
 * Implements the App Store server interface with two empty bodies. Either call returns at once
 * without forwarding anything or raising an error.
 */
package com.evrinor.memento.common.usecase.payment.appstore

import com.evrinor.payments.usecase.payment.appstore.AppStoreNotification
import com.evrinor.payments.usecase.payment.appstore.ClientNotification

class FakeAppStoreNotificationUseCaseServer: AppStoreForwarderUseCase.Server {
    override suspend fun forwardAppStoreNotificationToPaymentServer(appStoreNotification: AppStoreNotification) {
        //intentionally empty
    }

    override suspend fun forwardClientNotificationToPaymentServer(clientNotification: ClientNotification) {
        //intentionally empty
    }
}
