/*
 * Adds payments client setup to a Kodein DI main builder by running paymentsSubMachine inside it.
 */
package com.evrinor.payments.client.common.di

import com.evrinor.payments.client.common.statemachine.paymentsSubMachine
import org.kodein.di.DI

fun DI.MainBuilder.paymentsClientDI() {
    paymentsSubMachine()
}
