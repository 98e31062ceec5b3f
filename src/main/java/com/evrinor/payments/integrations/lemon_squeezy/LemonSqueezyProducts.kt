/*
 * Serializable Transmittable wrapper that carries a list of products as one value.
 */
package com.evrinor.payments.integrations.lemon_squeezy

import com.evrinor.common.model.general.Transmittable
import kotlinx.serialization.Serializable

@Serializable
data class LemonSqueezyProducts(
    val products: List<LemonSqueezyProduct>
): Transmittable
