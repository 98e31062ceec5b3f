package com.evrinor.payments.model

import com.evrinor.generated.serialization.versioned.payments_common.EvriNorProductDataModelMarkerSerializer

import kotlinx.serialization.Serializable

/**
 * Uses the marker serializer; the defaults let records without the duration fields still
 * deserialize.
 */
@Serializable(EvriNorProductDataModelMarkerSerializer::class)
data class EvriNorProduct(
    val productId: String,
    val variantId: String,
    @Deprecated("TODO remove and bump serialization version")
    val freeTrialDuration: UInt = 0u,
    @Deprecated("TODO remove and bump serialization version")
    val subscriptionDuration: UInt = 0u
) : EvriNorProductDataModelMarker
