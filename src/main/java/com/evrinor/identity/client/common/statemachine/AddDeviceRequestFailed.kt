/*
 * Serializable adding-new-device action for a failed request, carrying its operation id, message
 * and failure.
 */
package com.evrinor.identity.client.common.statemachine

import kotlinx.serialization.Serializable

@Serializable
data class AddDeviceRequestFailed(
    val operationId: UInt,
    val message: String,
    val failure: AddingDeviceFailure
) : IdentityAddingNewDeviceAction()
