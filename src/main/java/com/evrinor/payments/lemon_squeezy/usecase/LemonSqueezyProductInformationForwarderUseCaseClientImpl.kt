package com.evrinor.payments.lemon_squeezy.usecase

import com.evrinor.payments.integrations.lemon_squeezy.forwarding.LemonSqueezyProductInformationForwarderUseCase

import org.kodein.di.DI
import org.kodein.di.bind
import org.kodein.di.instance
import org.kodein.di.singleton

fun DI.MainBuilder.lemonSqueezyProductsUseCaseClientDI() {
    bind<LemonSqueezyProductInformationForwarderUseCase.Client> {
        // One client instance is shared by every injection.
        singleton {
            // Both arguments are resolved by type from this container.
            LemonSqueezyProductInformationForwarderUseCaseClientImpl(
                instance(),
                instance()
            )
        }
    }
}
