/*
 * Registers concrete serializable classes under two polymorphic base types, Transmittable and
 * UseCaseException, so kotlinx.serialization can encode and decode values whose declared type is
 * only the base. Encoding writes a class discriminator that decoding uses to pick the registered
 * subclass serializer. The module has an effect only once it is passed to a format such as Json,
 * alone or combined with other modules.
 */
package com.evrinor.payments.common.serialization

import com.evrinor.common.model.UseCaseException
import com.evrinor.common.model.general.Transmittable
import com.evrinor.payments.integrations.EvriNorSubscriptionWrapper
import com.evrinor.payments.integrations.lemon_squeezy.LemonSqueezyCheckout
import com.evrinor.payments.integrations.lemon_squeezy.LemonSqueezyProductInformationUseCase
import com.evrinor.payments.integrations.lemon_squeezy.LemonSqueezyProducts
import com.evrinor.payments.usecase.admin.PaymentsAdminUseCase
import kotlinx.serialization.modules.SerializersModule
import kotlinx.serialization.modules.polymorphic

/**
 * Top-level val, so the module is built once when this file's class is initialized and then shared
 * by every format that uses it.
 */
val paymentsSerializersModule = SerializersModule {
    // A value sent as Transmittable must have its class listed here, or serialization fails at
    // runtime with a SerializationException.
    polymorphic(Transmittable::class) {
        subclass(LemonSqueezyProducts::class, LemonSqueezyProducts.serializer())
        subclass(LemonSqueezyCheckout::class, LemonSqueezyCheckout.serializer())
        subclass(EvriNorSubscriptionWrapper::class, EvriNorSubscriptionWrapper.serializer())
        subclass(PaymentsAdminUseCase.SubscriptionCountResponse::class, PaymentsAdminUseCase.SubscriptionCountResponse.serializer())
        subclass(PaymentsAdminUseCase.UserSubscriptionList::class, PaymentsAdminUseCase.UserSubscriptionList.serializer())
        subclass(PaymentsAdminUseCase.GrantedSubscription::class, PaymentsAdminUseCase.GrantedSubscription.serializer())
        subclass(PaymentsAdminUseCase.SubscriptionEventsList::class, PaymentsAdminUseCase.SubscriptionEventsList.serializer())
        subclass(PaymentsAdminUseCase.SubscriptionPaymentsList::class, PaymentsAdminUseCase.SubscriptionPaymentsList.serializer())

    }
    // Lets these two product-information failures be serialized where a UseCaseException is
    // declared, with the discriminator keeping each failure's specific type.
    polymorphic(UseCaseException::class) {
        subclass(LemonSqueezyProductInformationUseCase.LemonSqueezyProductInformationRetrievalFailedException::class,
            LemonSqueezyProductInformationUseCase.LemonSqueezyProductInformationRetrievalFailedException.serializer())
        subclass(LemonSqueezyProductInformationUseCase.LemonSqueezyGetRedirectUrlFailedException::class,
            LemonSqueezyProductInformationUseCase.LemonSqueezyGetRedirectUrlFailedException.serializer())
    }
}
