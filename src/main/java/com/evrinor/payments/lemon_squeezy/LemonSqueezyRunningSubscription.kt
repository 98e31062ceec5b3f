/*
 * Running Lemon Squeezy subscription, identified only by its name.
 */
package com.evrinor.payments.lemon_squeezy

import com.evrinor.payments.RunningSubscription

data class LemonSqueezyRunningSubscription(
    val name: String
): RunningSubscription
