package com.evrinor.payments.model

import kotlinx.serialization.Serializable

/**
 * Only productId; upgrading ignores it and always yields the free product.
 */
@Serializable
data class EvriNorProductV0(
    val productId: String
) : EvriNorProductDataModelMarker
