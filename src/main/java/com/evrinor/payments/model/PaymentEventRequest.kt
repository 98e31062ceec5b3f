/*
 * Holds an incoming payment event as received over kotlinx serialization, and converts it into a
 * PaymentEvent once the caller has an event identifier. toPaymentEventWithId copies each field
 * unchanged and adds only that identifier.
 */
package com.evrinor.payments.model

import com.evrinor.common.model.user.EvriNorUserId
import com.evrinor.generated.serialization.versioned.payments_common.EvriNorProductDataModelMarkerSerializer
import kotlinx.datetime.Instant
import kotlinx.datetime.serializers.InstantIso8601Serializer
import kotlinx.serialization.Serializable

/**
 * eventCreationInstant is read and written as ISO-8601 text, and product goes through
 * EvriNorProductDataModelMarkerSerializer instead of a default serializer.
 */
@Serializable
data class PaymentEventRequest(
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
) {
    /**
     * Nothing is checked here: an empty or repeated eventId, a negative amount or any currency
     * string passes straight through. A new field on this class must be added to this call by
     * hand.
     */
    fun toPaymentEventWithId(eventId: String): PaymentEvent {
        return PaymentEvent(
            eventId = eventId,
            subscriptionEventId = subscriptionEventId,
            userId = userId,
            evriNorSubscriptionId = evriNorSubscriptionId,
            merchantSubscriptionId = merchantSubscriptionId,
            paymentState = paymentState,
            merchantOfRecord = merchantOfRecord,
            merchantOfRecordPaymentId = merchantOfRecordPaymentId,
            eventCreationInstant = eventCreationInstant,
            product = product,
            amount = amount,
            currency = currency
        )
    }
}
