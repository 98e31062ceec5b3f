/*
 * Serializable set of two merchant-side cancellation reasons; renaming a constant changes its
 * serialized name.
 */
package com.evrinor.payments.model

import kotlinx.serialization.Serializable

@Serializable
public enum class MerchantCancellationReason {
    MerchantRevoked, MerchantRefund
}
