package com.evrinor.payments.client.common.statemachine

import com.evrinor.common.statemachine.StateMachine
import com.evrinor.payments.BillingManager
import com.evrinor.payments.RunningSubscription
import com.evrinor.payments.SubscriptionOffer
import org.kodein.di.DI
import org.kodein.di.bind
import org.kodein.di.instance
import org.kodein.di.singleton

/**
 * One shared PaymentsSubMachine per container; BillingManager must be bound with exactly these
 * type arguments.
 */
internal fun DI.MainBuilder.paymentsSubMachine() { bind {
        singleton {
            PaymentsSubMachine(
                instance<BillingManager<SubscriptionOffer, RunningSubscription>>(),
                instance<StateMachine>()
            )
        }
    }
}
