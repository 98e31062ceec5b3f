/*
 * Implements the product information server with a fixed, in-memory catalogue, so
 * getProductVariants needs no network access and always returns the same three variants.
 */
package com.evrinor.payments.integrations.lemon_squeezy

import kotlin.collections.listOf

class FakeLemonSqueezyProductInformationUseCaseServer : LemonSqueezyProductInformationUseCase.Server {
    override fun getProductVariants(): LemonSqueezyProducts {
        // Each call builds a new list of name and variant-id pairs; the order Default, Personal,
        // Professional is kept.
        return LemonSqueezyProducts(listOf(LemonSqueezyProduct("Default", "123221"),
            LemonSqueezyProduct("Personal", "123219"),
            LemonSqueezyProduct("Professional", "123220"),

            )
        )
    }

    override suspend fun getRedirectUrl(variantId: String, userId: String): LemonSqueezyCheckout {
        TODO("Not yet implemented")
    }
}
