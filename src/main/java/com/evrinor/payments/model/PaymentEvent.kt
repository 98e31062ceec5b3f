/*
 * Holds one serializable payment event, linking a user and the internal and merchant subscription
 * identifiers to a payment state, merchant of record, product, amount and currency.
 */
package com.evrinor.payments.model

import com.evrinor.common.model.user.EvriNorUserId
import com.evrinor.generated.serialization.versioned.payments_common.EvriNorProductDataModelMarkerSerializer
import kotlinx.datetime.Instant
import kotlinx.datetime.serializers.InstantIso8601Serializer
import kotlinx.serialization.Serializable

/**
 * kotlinx serialization writes the creation instant as an ISO-8601 string and encodes the product
 * through the named marker serializer.
 */
@Serializable
data class PaymentEvent(
    val eventId: String,
    val subscriptionEventId: String,
    val userId: EvriNorUserId,
    val evriNorSubscriptionId: String,
    val merchantSubscriptionId: String,
    val paymentState: PaymentState,
    val merchantOfRecord: MerchantOfRecord,
    val merchantOfRecordPaymentId: String,
    @Serializable(with = InstantIso8601Serializer::class)
    val eventCreationInstant: Instant,
    @Serializable(with = EvriNorProductDataModelMarkerSerializer::class)
    val product: EvriNorProduct,
    val amount: Long,
    val currency: String
)
