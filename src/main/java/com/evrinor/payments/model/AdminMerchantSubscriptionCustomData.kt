package com.evrinor.payments.model

import com.evrinor.common.model.user.PrivilegedUserId
import kotlinx.serialization.Serializable

/**
 * Data related to admin granted external subscription
 * @param grantedBy Id of the administrator
 * @param reason Reason why this subscription was created
 */
@Serializable
data class AdminMerchantSubscriptionCustomData(
    val grantedBy: PrivilegedUserId = PrivilegedUserId.SYSTEM,
    val reason: String = "Grant reason missing!"
) : MerchantSubscriptionCustomData
