/*
 * Groups a client-side and a server-side interface under one use case. Every method is suspend, so
 * each call must come from a coroutine.
 */
package com.evrinor.memento.common.usecase.payment.appstore

import com.evrinor.common.architecture.ClientUseCase
import com.evrinor.common.architecture.ServerUseCase
import com.evrinor.common.architecture.UseCase
import com.evrinor.payments.usecase.payment.appstore.AppStoreNotification
import com.evrinor.payments.usecase.payment.appstore.ClientNotification

class AppStoreForwarderUseCase: UseCase {

    interface Client: ClientUseCase {
        /**
         * Takes the signed payload as a raw string. Nothing in this interface parses or checks it
         * before an implementation receives it.
         */
        suspend fun clientNotification(signedPayload: String)
    }

    interface Server: ServerUseCase {
        suspend fun forwardAppStoreNotificationToPaymentServer(appStoreNotification: AppStoreNotification)
        suspend fun forwardClientNotificationToPaymentServer(clientNotification: ClientNotification)
    }


}
