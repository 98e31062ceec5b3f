/*
 * A serializable device-operation action holding an optional failure reason that defaults to null.
 */
package com.evrinor.identity.client.common.statemachine

import kotlinx.serialization.Serializable

@Serializable
data class GetUsersDevicesLimitFailure(val failureReason: String? = null): IdentityDeviceOperationAction()
