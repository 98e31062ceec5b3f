/*
 * Declares a product-information contract as a client interface and a server interface with
 * matching operations, plus two serializable exception types; both sides return the same product
 * and checkout types.
 */
package com.evrinor.payments.integrations.lemon_squeezy

import com.evrinor.common.architecture.ClientUseCase
import com.evrinor.common.architecture.ServerUseCase
import com.evrinor.common.architecture.UseCase
import com.evrinor.common.model.UseCaseException
import kotlinx.serialization.Serializable

object LemonSqueezyProductInformationUseCase : UseCase {
    interface Client: ClientUseCase {
        suspend fun getProductVariants(): LemonSqueezyProducts
        suspend fun getRedirectUrl(variantId: String, userId: String): LemonSqueezyCheckout
    }
    interface Server: ServerUseCase {
        /**
         * Unlike the client version, this is not suspend, so a server implementation must build
         * the variants without calling suspending code.
         */
        fun getProductVariants(): LemonSqueezyProducts
        suspend fun getRedirectUrl(variantId: String, userId: String): LemonSqueezyCheckout
    }

    /**
     * Neither exception declares its own fields.
     */
    @Serializable
    class LemonSqueezyProductInformationRetrievalFailedException: UseCaseException()
    @Serializable
    class LemonSqueezyGetRedirectUrlFailedException: UseCaseException()
}
