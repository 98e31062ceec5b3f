/*
 * Maps each first-version subscription tier to its product identifiers and to per-tier storage and
 * device limits. fromProduct turns a possibly null product back into a tier, with null giving
 * FREE, and the limit getters then read the numbers off that tier.
 */
package com.evrinor.payments.model

import com.evrinor.utils.logging.Logger
import com.evrinor.utils.logging.LoggerFactory

public object MementoSubscriptionsProducts {
    public val logger: Logger = LoggerFactory.createLogger("MementoSubscriptionsProducts")
    public enum class Version1(public val product: EvriNorProduct) {
        FREE(
            EvriNorProduct(
                productId = "FREE",
                variantId = "FREEV1"
            )
        ),
        SUSPENDED(
            product = EvriNorProduct(
                productId = "SUSPENDED",
                variantId = "SUSPENDEDV1",
            )
        ),
        PERSONAL(
            product = EvriNorProduct(
                productId = "PERSONAL",
                variantId = "PERSONALV1",
            )
        ),
        PROFESSIONAL(
            product = EvriNorProduct(
                productId = "PROFESSIONAL",
                variantId = "PROFESSIONALV1"
            )
        );

        companion object {
            public fun fromProduct(product: EvriNorProduct?): Version1 {
                logger.debug("Checking for product $product")
                if (product == null) {
                    return FREE
                }
                // single throws NoSuchElementException when no tier's product equals the argument,
                // for example an unrecognised variantId, and IllegalArgumentException if more than
                // one does.
                return entries.single { it.product == product }
            }
        }

        // The when is exhaustive, so adding a tier will not compile until it gets a value here and
        // in deviceLimit.
        public val storageLimit: UInt get() {
            return when(this) {
                FREE -> 1u
                SUSPENDED -> 1u
                PERSONAL -> 2u
                PROFESSIONAL -> 8u
            }
        }
        public val deviceLimit: UInt get() {
            return when(this) {
                FREE -> 1u
                SUSPENDED -> 1u
                PERSONAL -> 2u
                PROFESSIONAL -> 4u
            }
        }
    }
}
