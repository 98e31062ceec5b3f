/*
 * Server implementation whose appStoreNotification returns at once, reading neither its argument
 * nor any state.
 */
package com.evrinor.payments.usecase.payment.appstore

class FakeAppStoreUseCaseServer : AppStoreUseCase.Server {
    override suspend fun appStoreNotification(notification: AppStoreNotification) {
    }

    override suspend fun clientNotification(notification: ClientNotification) {
        TODO("Not yet implemented")
    }
}
