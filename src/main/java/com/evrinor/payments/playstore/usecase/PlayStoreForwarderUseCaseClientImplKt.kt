/*
 * Registers a Kodein binding that gives every request for PlayStoreForwarderUseCase.Client one
 * shared PlayStoreForwarderUseCaseClientImpl.
 */
package com.evrinor.payments.playstore.usecase

import com.evrinor.memento.common.usecase.payment.appstore.PlayStoreForwarderUseCase
import org.kodein.di.DI
import org.kodein.di.bind
import org.kodein.di.instance
import org.kodein.di.singleton

fun DI.MainBuilder.playStoreForwarderUseCaseClientDI() {
    bind<PlayStoreForwarderUseCase.Client> {
        singleton {
            // Both constructor arguments are resolved by type from the container, so matching
            // bindings must exist.
            PlayStoreForwarderUseCaseClientImpl(instance(), instance())
        }
    }
}
