@file:JvmName("LemonSqueezyBillingManagerKt")

package com.evrinor.payments.lemon_squeezy

import com.evrinor.payments.BillingManager
import com.evrinor.payments.integrations.lemon_squeezy.forwarding.LemonSqueezyProductInformationForwarderUseCase
import org.kodein.di.DI
import org.kodein.di.bind
import org.kodein.di.instance
import org.kodein.di.singleton

fun DI.MainBuilder.lemonSqueezyBillingManagerDI() {
    bind<BillingManager<LemonSqueezySubscriptionOffer, LemonSqueezyRunningSubscription>> {
        // The manager is built once, on first retrieval, and that same instance is reused.
        singleton {
            LemonSqueezyBillingManager(instance<LemonSqueezyProductInformationForwarderUseCase.Client>())
        }
    }
}
