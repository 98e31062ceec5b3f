/*
 * Client implementation whose appStoreNotification returns at once and ignores its argument, so
 * callers see no effect.
 */
package com.evrinor.payments.usecase.payment.appstore

class FakeAppStoreUseCaseClient : AppStoreUseCase.Client {
    override suspend fun appStoreNotification(notification: AppStoreNotification) {

    }

    override suspend fun clientNotification(clientNotification: ClientNotification) {
        TODO("Not yet implemented")
    }
}
