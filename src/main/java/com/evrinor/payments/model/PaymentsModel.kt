/*
 * Classifies a move from one product to another as an upgrade, downgrade, cancellation, suspension
 * or no change. It maps both products to Version1 enum values, then matches on the old value first
 * and the new one second.
 */
package com.evrinor.payments.model

/**
 * Throws RuntimeException when the old product maps to a value that has no branch below.
 */
fun isDowngradeUpgradeOrCanceled(oldProduct: EvriNorProduct, newProduct: EvriNorProduct): SubscriptionChange {
    val oldProductEnum = MementoSubscriptionsProducts.Version1.fromProduct(oldProduct)
    val newProductEnum = MementoSubscriptionsProducts.Version1.fromProduct(newProduct)
    val change = when(oldProductEnum) {
        // From FREE, any target other than FREE or SUSPENDED counts as an upgrade.
        MementoSubscriptionsProducts.Version1.FREE -> {
            when (newProductEnum) {
                MementoSubscriptionsProducts.Version1.FREE -> SubscriptionChange.UNCHANGED
                MementoSubscriptionsProducts.Version1.SUSPENDED -> SubscriptionChange.SUSPENDED
                else -> SubscriptionChange.UPGRADE
            }
        }
        // Leaving SUSPENDED always yields UPGRADE, even when the new product is FREE.
        MementoSubscriptionsProducts.Version1.SUSPENDED -> {
            when (newProductEnum) {
                MementoSubscriptionsProducts.Version1.SUSPENDED -> SubscriptionChange.UNCHANGED
                else -> SubscriptionChange.UPGRADE
            }
        }
        // For example, PERSONAL to PROFESSIONAL falls to the else branch and yields UPGRADE.
        MementoSubscriptionsProducts.Version1.PERSONAL -> {
            when (newProductEnum) {
                MementoSubscriptionsProducts.Version1.FREE -> SubscriptionChange.CANCELED
                MementoSubscriptionsProducts.Version1.SUSPENDED -> SubscriptionChange.SUSPENDED
                MementoSubscriptionsProducts.Version1.PERSONAL -> SubscriptionChange.UNCHANGED
                else -> SubscriptionChange.UPGRADE
            }
        }
        // From PROFESSIONAL, any target other than FREE, SUSPENDED or PROFESSIONAL yields
        // DOWNGRADE.
        MementoSubscriptionsProducts.Version1.PROFESSIONAL -> {
            when (newProductEnum) {
                MementoSubscriptionsProducts.Version1.FREE -> SubscriptionChange.CANCELED
                MementoSubscriptionsProducts.Version1.SUSPENDED -> SubscriptionChange.SUSPENDED
                MementoSubscriptionsProducts.Version1.PROFESSIONAL -> SubscriptionChange.UNCHANGED
                else -> SubscriptionChange.DOWNGRADE
            }
        }
        else -> throw RuntimeException("Unexpected product type: $oldProductEnum")
    }
    return change
}
