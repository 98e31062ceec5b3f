/*
 * Serializable pair of a product name and its variant id, both kept as strings.
 */
package com.evrinor.payments.integrations.lemon_squeezy

import kotlinx.serialization.Serializable

@Serializable
data class LemonSqueezyProduct(
    val name: String,
    val variantId: String,
)
