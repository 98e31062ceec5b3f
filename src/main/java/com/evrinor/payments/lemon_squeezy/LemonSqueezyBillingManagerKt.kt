@file:JvmName("LemonSqueezyBillingManagerKt")

package com.evrinor.payments.lemon_squeezy

import com.evrinor.payments.BillingManager
import com.evrinor.payments.RunningSubscription
import com.evrinor.payments.SubscriptionOffer
import com.evrinor.payments.integrations.lemon_squeezy.forwarding.LemonSqueezyProductInformationForwarderUseCase
import org.kodein.di.DI
import org.kodein.di.bind
import org.kodein.di.instance
import org.kodein.di.singleton

fun DI.MainBuilder.lemonSqueezyBillingManagerDI() {
    // Bound under the type arguments PaymentsSubMachine asks for; it is handed only the offers and
    // subscriptions this manager produced.
    @Suppress("UNCHECKED_CAST")
    bind<BillingManager<SubscriptionOffer, RunningSubscription>> {
        // The manager is built once, on first retrieval, and that same instance is reused.
        singleton {
            LemonSqueezyBillingManager(instance<LemonSqueezyProductInformationForwarderUseCase.Client>())
                as BillingManager<SubscriptionOffer, RunningSubscription>
        }
    }
}
