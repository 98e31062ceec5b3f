/*
 * Kinds of change that isDowngradeUpgradeOrCanceled reports between an old and a new product.
 */
package com.evrinor.payments.model

enum class SubscriptionChange {
    DOWNGRADE,
    UPGRADE,
    CANCELED,
    SUSPENDED,
    UNCHANGED
}
