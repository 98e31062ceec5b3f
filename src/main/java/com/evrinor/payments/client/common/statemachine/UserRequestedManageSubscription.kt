/*
 * Serializable PaymentAction subtype carrying one url string; two instances are equal when their
 * urls match.
 */
package com.evrinor.payments.client.common.statemachine

import kotlinx.serialization.Serializable

@Serializable
public data class UserRequestedManageSubscription(val url: String) : PaymentAction()
