package com.evrinor.payments.client.common.statemachine

import com.evrinor.payments.SubscriptionOffer
import kotlinx.serialization.Serializable

/**
 * @param upgradeFrom What this request upgrades from (null when it is not an upgrade)
 */
@Serializable
public data class UserRequestedSubscription(
    val selectedOffer: SubscriptionOffer,
    val upgradeFrom: String? = null
) : PaymentAction()
