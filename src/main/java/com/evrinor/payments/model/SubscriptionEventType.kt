/*
 * Models the fixed set of subscription lifecycle events as one sealed type that
 * kotlinx.serialization can encode and decode. Events with no data are singleton objects, and the
 * rest carry the products, users, cancellation source or subscription id involved. Being sealed,
 * every subtype is known at compile time, so a `when` over it can be exhaustive.
 */
package com.evrinor.payments.model

import com.evrinor.common.model.user.EvriNorUserId
import com.evrinor.generated.serialization.versioned.payments_common.EvriNorProductDataModelMarkerSerializer
import kotlinx.serialization.Serializable

/**
 * Sealed serialization tags each subtype by its serial name, which defaults to its fully qualified
 * class name, so renaming or moving a subtype changes what is written.
 */
@Serializable
sealed interface SubscriptionEventType {
    /**
     * Data objects print their bare name (e.g. "Expired"), and data classes print their name plus
     * their properties.
     */
    override fun toString(): String

    @Serializable
    data object Created: SubscriptionEventType

    @Serializable
    data object Extended: SubscriptionEventType

    @Serializable
    data object SuspensionApplied: SubscriptionEventType

    @Serializable
    data object Resumed: SubscriptionEventType

    @Serializable
    data object SuspensionAnnounced: SubscriptionEventType

    @Serializable
    data object ResumedAfterSuspended: SubscriptionEventType

    @Serializable
    data object Expired: SubscriptionEventType

    /**
     * Both products use the same custom serializer, so from and to share one encoding.
     */
    @Serializable
    data class Switched(
        @Serializable(with = EvriNorProductDataModelMarkerSerializer::class)
        val from: EvriNorProduct,
        @Serializable(with = EvriNorProductDataModelMarkerSerializer::class)
        val to: EvriNorProduct) : SubscriptionEventType

    /**
     * Cancelled and Refunded hold the same field, so only the subtype tells them apart.
     */
    @Serializable
    data class Cancelled(val cancellationSource: CancellationSource): SubscriptionEventType

    @Serializable
    data class Refunded(val cancellationSource: CancellationSource): SubscriptionEventType

    @Serializable
    data class EvriNorUserSwitched(
        val oldUserId: EvriNorUserId,
        val newUserId: EvriNorUserId) : SubscriptionEventType

    @Serializable
    data class SubscriptionReactivated(val subscriptionId: String) : SubscriptionEventType
}
