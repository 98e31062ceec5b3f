/*
 * Lists the merchants of record, serialized by constant name, and gives each a display name
 * through an exhaustive when.
 */
package com.evrinor.payments.model

import kotlinx.serialization.Serializable

@Serializable
public enum class MerchantOfRecord {
    LEMON_SQUEEZY,
    APPLE,
    GOOGLE,
    ADMIN;

    public fun toLocalizedName(): String {
        return when (this) {
            LEMON_SQUEEZY -> "lemon squeezy"
            APPLE -> "Apple App Store"
            GOOGLE -> "Google Play Store"
            ADMIN -> "EvriNor Memento Administrator"
        }
    }
}
