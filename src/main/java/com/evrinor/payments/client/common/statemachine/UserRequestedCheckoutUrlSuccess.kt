/*
 * Serializable PaymentAction subtype holding one url string, with value equality from the data
 * class.
 */
package com.evrinor.payments.client.common.statemachine

import kotlinx.serialization.Serializable

@Serializable
public data class UserRequestedCheckoutUrlSuccess(
    val url: String
): PaymentAction()
