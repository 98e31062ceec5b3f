/*
 * The outcomes a payment event can report: success, failure or refund.
 */
package com.evrinor.payments.model

enum class PaymentState {
    SUCCEEDED,
    FAILED,
    REFUNDED
}
