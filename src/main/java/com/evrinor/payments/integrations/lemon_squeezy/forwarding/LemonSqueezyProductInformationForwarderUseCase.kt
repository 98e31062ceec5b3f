/*
 * Defines the client and server contracts for fetching Lemon Squeezy product variants and checkout
 * links, with both sides returning the same product and checkout types.
 */
package com.evrinor.payments.integrations.lemon_squeezy.forwarding

import com.evrinor.common.architecture.ClientUseCase
import com.evrinor.common.architecture.ServerUseCase
import com.evrinor.common.architecture.UseCase
import com.evrinor.payments.integrations.lemon_squeezy.LemonSqueezyCheckout
import com.evrinor.payments.integrations.lemon_squeezy.LemonSqueezyProducts

object LemonSqueezyProductInformationForwarderUseCase: UseCase {
    /**
     * Client endpoints
     */
    interface Client: ClientUseCase {
        suspend fun getProductVariants(): LemonSqueezyProducts
        suspend fun getRedirectUrl(variantId: String): LemonSqueezyCheckout
    }

    /**
     * Server endpoints
     */
    interface Server: ServerUseCase {
        suspend fun getProductVariants(): LemonSqueezyProducts
        /**
         * The server call adds userId, so the server side is told which user the checkout is for,
         * while the client call passes only the variant id.
         */
        suspend fun getRedirectUrl(variantId: String, userId: String): LemonSqueezyCheckout
    }
}
