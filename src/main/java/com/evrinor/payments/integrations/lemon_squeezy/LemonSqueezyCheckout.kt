/*
 * Holds a single checkout URL in a serializable data class that also implements Transmittable.
 */
package com.evrinor.payments.integrations.lemon_squeezy

import com.evrinor.common.model.general.Transmittable
import kotlinx.serialization.Serializable

@Serializable
data class LemonSqueezyCheckout(
    val url: String,
) : Transmittable
