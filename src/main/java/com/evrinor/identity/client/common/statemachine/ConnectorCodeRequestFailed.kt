/*
 * Serializable registration action for a failed connector code request, carrying its unsigned
 * operation id, a message and a failure value.
 */
package com.evrinor.identity.client.common.statemachine

import kotlinx.serialization.Serializable

@Serializable
data class ConnectorCodeRequestFailed(
    val operationId: UInt,
    val message: String,
    val failure: RegisterOrSyncFailure
): IdentityRegistrationAction()
