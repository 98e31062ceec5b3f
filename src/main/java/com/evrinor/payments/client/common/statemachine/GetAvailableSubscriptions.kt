/*
 * A field-less, serializable PaymentAction singleton, so every use refers to the same object.
 */
package com.evrinor.payments.client.common.statemachine

import kotlinx.serialization.Serializable

@Serializable
data object GetAvailableSubscriptions : PaymentAction()
