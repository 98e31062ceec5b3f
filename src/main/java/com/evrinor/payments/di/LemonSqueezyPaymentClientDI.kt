/*
 * Adds the Lemon Squeezy client bindings to a Kodein DI builder by calling the products use-case
 * client registration, then the billing manager registration.
 */
package com.evrinor.payments.di

import com.evrinor.payments.lemon_squeezy.lemonSqueezyBillingManagerDI
import com.evrinor.payments.lemon_squeezy.usecase.lemonSqueezyProductsUseCaseClientDI
import org.kodein.di.DI

fun DI.MainBuilder.lemonSqueezyPaymentClientDI() {
    lemonSqueezyProductsUseCaseClientDI()
    lemonSqueezyBillingManagerDI()
}
