/*
 * Marks a redirect url as used; its branch clears redirectUrl to null.
 */
package com.evrinor.payments.client.common.statemachine

import kotlinx.serialization.Serializable

@Serializable
data object UserRedirectedToCheckout: PaymentAction()
