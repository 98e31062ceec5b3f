/*
 * Serializable adding-new-device action carrying an unsigned operation id and the code of the
 * created exchange point.
 */
package com.evrinor.identity.client.common.statemachine

import kotlinx.serialization.Serializable

@Serializable
internal data class ExchangePointCreated(
    val operationId: UInt,
    val exchangePointCode: String,

    ) : IdentityAddingNewDeviceAction()
