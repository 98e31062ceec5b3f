/*
 * Defines the Play Store forwarding contract. The client sends only a purchase token, while the
 * server side gets that token together with a user id.
 */
package com.evrinor.memento.common.usecase.payment.appstore

import com.evrinor.common.architecture.ClientUseCase
import com.evrinor.common.architecture.ServerUseCase
import com.evrinor.common.architecture.UseCase

class PlayStoreForwarderUseCase: UseCase {

    interface Client: ClientUseCase {
        suspend fun clientNotification(clientNotification: PlayStoreClientNotification)
    }

    interface Server: ServerUseCase {
        /**
         * The message arrives as a plain string, and any parsing is left to the implementation.
         */
        suspend fun forwardPlayStoreNotificationToPaymentServer(pubSubMessage: String)
        suspend fun forwardClientNotificationToPaymentServer(clientNotification: PlayStoreClientNotificationWithUserId)
    }

}
