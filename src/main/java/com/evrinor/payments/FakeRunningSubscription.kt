/*
 * Declares a running subscription holding one string, typed as RunningSubscription.
 */
package com.evrinor.payments

data class FakeRunningSubscription(val someData: String) : RunningSubscription
