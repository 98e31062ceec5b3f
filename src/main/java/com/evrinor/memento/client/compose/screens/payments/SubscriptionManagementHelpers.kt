/*
 * Three predicates pick which subscription sections to show by testing whether the subscription is
 * free and whether its merchant of record matches the current one.
 */
package com.evrinor.memento.client.compose.screens.payments

import com.evrinor.payments.model.EvriNorSubscription
import com.evrinor.payments.model.MementoSubscriptionsProducts
import com.evrinor.payments.model.MerchantOfRecord

object SubscriptionManagementHelpers {
    //TODO Make constant
    fun shouldShowDetour(currentSubscription: EvriNorSubscription, currentMerchant: MerchantOfRecord) : Boolean = !(currentSubscription.product == MementoSubscriptionsProducts.Version1.FREE.product && currentSubscription.product.productId == "FREE") && currentSubscription.merchantOfRecord != currentMerchant

    /**
     * True for a free subscription, matched by product or by the "FREE" id, or for any
     * subscription held with the current merchant.
     */
    fun shouldShowOffers(currentSubscription: EvriNorSubscription, currentMerchant: MerchantOfRecord) : Boolean = currentSubscription.product == MementoSubscriptionsProducts.Version1.FREE.product || currentSubscription.product.productId == "FREE" ||  currentSubscription.merchantOfRecord == currentMerchant

    /**
     * True only for a paid subscription held with the current merchant; whenever this is true,
     * shouldShowOffers is true as well.
     */
    fun shouldShowManage(currentSubscription: EvriNorSubscription, currentMerchant: MerchantOfRecord): Boolean = !(currentSubscription.product == MementoSubscriptionsProducts.Version1.FREE.product || currentSubscription.product.productId == "FREE") && currentSubscription.merchantOfRecord == currentMerchant
}
