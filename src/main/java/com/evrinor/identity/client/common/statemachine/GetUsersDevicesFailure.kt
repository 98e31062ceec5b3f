/*
 * A serializable IdentityDeviceOperationAction with an unsigned operation id and an optional
 * reason, which is null when absent from the decoded input.
 */
package com.evrinor.identity.client.common.statemachine

import kotlinx.serialization.Serializable

@Serializable
public data class GetUsersDevicesFailure(public val operationId: UInt, public val failureReason: String? = null) : IdentityDeviceOperationAction()
