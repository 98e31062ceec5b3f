/*
 * Pairs Client and Server interfaces under the AppStoreUseCase object, each declaring the same two
 * suspend operations that return nothing: one accepts an AppStoreNotification and one a
 * ClientNotification.
 */
package com.evrinor.payments.usecase.payment.appstore

import com.evrinor.common.architecture.ClientUseCase
import com.evrinor.common.architecture.ServerUseCase
import com.evrinor.common.architecture.UseCase

object AppStoreUseCase : UseCase {
    interface Client : ClientUseCase {
        suspend fun appStoreNotification(
            notification: AppStoreNotification
        )
        suspend fun clientNotification(
            clientNotification: ClientNotification
        )
    }

    interface Server : ServerUseCase {
        suspend fun appStoreNotification(
            notification: AppStoreNotification
        )
        /**
         * Here the parameter is named notification, while Client names it clientNotification, so
         * calls with named arguments must differ by side.
         */
        suspend fun clientNotification(
            notification: ClientNotification
        )
    }
}
