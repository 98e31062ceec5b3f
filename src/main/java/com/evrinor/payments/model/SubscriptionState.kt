/*
 * Two states a subscription can hold: running or canceled.
 */
package com.evrinor.payments.model

enum class SubscriptionState {
    RUNNING,
    CANCELED
}
