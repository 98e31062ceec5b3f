/*
 * Pairs a user id with that user's subscription as a serializable Transmittable value. The
 * subscription field is encoded through a dedicated marker serializer rather than its default one.
 */
package com.evrinor.payments.integrations

import com.evrinor.common.model.general.Transmittable
import com.evrinor.common.model.user.EvriNorUserId
import com.evrinor.generated.serialization.versioned.payments_common.EvriNorSubscriptionDataModelMarkerSerializer
import com.evrinor.payments.model.EvriNorSubscription
import kotlinx.serialization.Serializable

@Serializable
data class EvriNorSubscriptionWrapper(
    val userId: EvriNorUserId,
    @Serializable(with = EvriNorSubscriptionDataModelMarkerSerializer::class)
    val subscription: EvriNorSubscription
) : Transmittable
