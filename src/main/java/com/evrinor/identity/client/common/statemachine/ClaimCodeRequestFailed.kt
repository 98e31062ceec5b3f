/*
 * Serializable registration action that reports a failed claim code request, with its operation
 * id, message and failure cause.
 */
package com.evrinor.identity.client.common.statemachine

import kotlinx.serialization.Serializable

@Serializable
internal data class ClaimCodeRequestFailed(
    val operationId: UInt,
    val message: String,
    val failureCause: RegisterOrSyncFailure
): IdentityRegistrationAction()
