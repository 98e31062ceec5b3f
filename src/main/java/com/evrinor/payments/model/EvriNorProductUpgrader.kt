package com.evrinor.payments.model

object EvriNorProductUpgrader {
    fun upgrade(data: EvriNorProductDataModelMarker): EvriNorProduct {
        // Exhaustive without else: a new version fails compilation until mapped here.
        return when (data) {
            is EvriNorProduct -> data
            is EvriNorProductV0 -> {
                //Default to free tier
                MementoSubscriptionsProducts.Version1.FREE.product
            }
        }
    }
}
