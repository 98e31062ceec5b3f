/*
 * Turns a merchant's product id and variant id into an EvriNor product, choosing the lookup table
 * by the selected deployment environment. TEST, DEV and STAGING all share the staging table, while
 * PRODUCTION has its own. Both tables map to the same three Version1 products and throw
 * RuntimeException for anything else, so callers get a product or an exception, never null.
 */
package com.evrinor.payments.integrations

import com.evrinor.common.deployment.DeploymentEnvironment
import com.evrinor.common.deployment.selectedEnvironment
import com.evrinor.payments.model.EvriNorProduct
import com.evrinor.payments.model.MementoSubscriptionsProducts

fun getEvriNorProductBasedOnMerchantResponse(productId: String, variantId: String): EvriNorProduct {
    // Used as an expression with no else branch, this when must cover every DeploymentEnvironment
    // value.
    val evriNorProduct = when(selectedEnvironment) {
        DeploymentEnvironment.TEST -> getEvriNorProductBasedOnMerchantResponseStaging(productId, variantId)
        DeploymentEnvironment.DEV -> getEvriNorProductBasedOnMerchantResponseStaging(productId, variantId)
        DeploymentEnvironment.STAGING -> getEvriNorProductBasedOnMerchantResponseStaging(productId, variantId)
        DeploymentEnvironment.PRODUCTION -> getEvriNorProductBasedOnMerchantResponseProduction(productId, variantId)
    }
    return evriNorProduct
}

fun getEvriNorProductBasedOnMerchantResponseStaging(productId: String, variantId: String): EvriNorProduct {
    // The product is checked before the variant, so ("109128", "9") throws "Unknown variant 9",
    // while an unknown product reports only the product.
    if (productId == "109128") {
        when(variantId) {
            "1" -> return MementoSubscriptionsProducts.Version1.FREE.product

            "123219" -> return MementoSubscriptionsProducts.Version1.PERSONAL.product

            "123220" -> return MementoSubscriptionsProducts.Version1.PROFESSIONAL.product

            else -> {
                throw RuntimeException("Unknown variant $variantId")
            }
        }
    } else {
        throw RuntimeException("Unknown product $productId")
    }
}

fun getEvriNorProductBasedOnMerchantResponseProduction(productId: String, variantId: String): EvriNorProduct {
    // The production ids differ from staging, so a staging pair such as ("109128", "123219")
    // throws "Unknown product 109128" here.
    if (productId == "284510") {
        when(variantId) {
            "1" -> return MementoSubscriptionsProducts.Version1.FREE.product

            "404195" -> return MementoSubscriptionsProducts.Version1.PERSONAL.product

            "404196" -> return MementoSubscriptionsProducts.Version1.PROFESSIONAL.product

            else -> {
                throw RuntimeException("Unknown variant $variantId")
            }
        }
    } else {
        throw RuntimeException("Unknown product $productId")
    }
}
