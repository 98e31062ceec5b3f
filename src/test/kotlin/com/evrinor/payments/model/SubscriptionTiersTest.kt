/*
 * Pins down the Version1 subscription tiers: their storage and device limits, how fromProduct maps
 * products to tiers, how getEvriNorProductBasedOnMerchantResponse maps Lemon Squeezy ids to
 * products with the environment set to TEST, and how isDowngradeUpgradeOrCanceled classifies a
 * move from one tier to another.
 */
package com.evrinor.payments.model

import com.evrinor.common.deployment.DeploymentEnvironment
import com.evrinor.common.deployment.selectedEnvironment
import com.evrinor.payments.integrations.getEvriNorProductBasedOnMerchantResponse
import com.evrinor.payments.model.MementoSubscriptionsProducts.Version1
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

class SubscriptionTiersTest {
    @Test
    fun eachTierLimitsStoragesAndDevices() {
        // Reading the limits through fromProduct(it.product) rather than from the entry itself
        // also checks that each tier's product maps back to that same tier.
        val limits = Version1.entries.associateWith { Version1.fromProduct(it.product).let { tier -> tier.storageLimit to tier.deviceLimit } }
        assertEquals(
            mapOf(
                Version1.FREE to (1u to 1u),
                Version1.SUSPENDED to (1u to 1u),
                Version1.PERSONAL to (2u to 2u),
                Version1.PROFESSIONAL to (8u to 4u),
            ),
            limits
        )
        // A user without a product is on the free tier; a product of no tier is refused.
        assertEquals(Version1.FREE, Version1.fromProduct(null))
        assertFailsWith<NoSuchElementException> { Version1.fromProduct(EvriNorProduct("PERSONAL", "PERSONALV2")) }
    }

    @Test
    fun lemonSqueezyVariantsMapToTiers() {
        // selectedEnvironment is assigned here and not restored, so it stays TEST for any later
        // test in the same JVM.
        selectedEnvironment = DeploymentEnvironment.TEST
        assertEquals(Version1.FREE.product, getEvriNorProductBasedOnMerchantResponse("109128", "1"))
        assertEquals(Version1.PERSONAL.product, getEvriNorProductBasedOnMerchantResponse("109128", "123219"))
        assertEquals(Version1.PROFESSIONAL.product, getEvriNorProductBasedOnMerchantResponse("109128", "123220"))
        // Both failures are RuntimeException: a variant that maps to no product under the same
        // first argument, and a pair with a different first argument.
        assertFailsWith<RuntimeException> { getEvriNorProductBasedOnMerchantResponse("109128", "123221") }
        assertFailsWith<RuntimeException> { getEvriNorProductBasedOnMerchantResponse("284510", "404195") }
    }

    @Test
    fun changesBetweenTiersAreClassified() {
        val change = { from: Version1, to: Version1 -> isDowngradeUpgradeOrCanceled(from.product, to.product) }
        assertEquals(SubscriptionChange.UPGRADE, change(Version1.FREE, Version1.PERSONAL))
        // SUSPENDED to FREE counts as an upgrade, PERSONAL to FREE as a cancellation, and
        // PROFESSIONAL to SUSPENDED as SUSPENDED. The kind of change therefore depends on both
        // ends, not only on their order by tier.
        assertEquals(SubscriptionChange.UPGRADE, change(Version1.SUSPENDED, Version1.FREE))
        assertEquals(SubscriptionChange.UPGRADE, change(Version1.PERSONAL, Version1.PROFESSIONAL))
        assertEquals(SubscriptionChange.DOWNGRADE, change(Version1.PROFESSIONAL, Version1.PERSONAL))
        assertEquals(SubscriptionChange.CANCELED, change(Version1.PERSONAL, Version1.FREE))
        assertEquals(SubscriptionChange.SUSPENDED, change(Version1.PROFESSIONAL, Version1.SUSPENDED))
        assertEquals(SubscriptionChange.UNCHANGED, change(Version1.PERSONAL, Version1.PERSONAL))
    }
}
