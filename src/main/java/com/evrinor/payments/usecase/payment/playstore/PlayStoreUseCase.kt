/*
 * Declares the Play Store notification contract as two interfaces grouped under one use-case
 * object, with a server side and a client side.
 */
package com.evrinor.payments.usecase.payment.playstore

import com.evrinor.common.architecture.ClientUseCase
import com.evrinor.common.architecture.ServerUseCase
import com.evrinor.common.architecture.UseCase
import com.evrinor.memento.common.usecase.payment.appstore.PlayStoreClientNotificationWithUserId
import com.evrinor.payments.server.usecase.playstore.models.GooglePubSubMessage

object PlayStoreUseCase : UseCase {

    interface Server: ServerUseCase {
        suspend fun playStoreNotification(pubSubMessage: GooglePubSubMessage)

        suspend fun clientPlayStoreNotification(
            notification: PlayStoreClientNotificationWithUserId
        )

    }

    interface Client: ClientUseCase {
        /**
         * The client takes the Pub/Sub message as a raw String, while the server's method takes
         * the parsed GooglePubSubMessage.
         */
        suspend fun playStoreNotification(pubSubMessage: String)
        suspend fun clientNotification(clientNotification: PlayStoreClientNotificationWithUserId)
    }

}
