package com.evrinor.payments.appstore.usecase

import com.evrinor.memento.common.usecase.payment.appstore.AppStoreForwarderUseCase
import org.kodein.di.DI
import org.kodein.di.bind
import org.kodein.di.instance
import org.kodein.di.singleton

// Registers the App Store forwarder client as a singleton.
fun DI.MainBuilder.appStoreForwarderUseCaseClientDI() {
    bind<AppStoreForwarderUseCase.Client> {
        // Built once on first retrieval, then shared by every later injection.
        singleton {
            // Both dependencies need bindings in this container, else retrieval fails.
            AppStoreForwarderUseCaseClientImpl(
                httpClient = instance(),
                knownServerUrlProvider = instance()
            )
        }
    }
}
