/*
 * A field-less, serializable PaymentAction singleton, serialized as an object with no properties.
 */
package com.evrinor.payments.client.common.statemachine

import kotlinx.serialization.Serializable

@Serializable
data object GetRunningSubscriptions : PaymentAction()
