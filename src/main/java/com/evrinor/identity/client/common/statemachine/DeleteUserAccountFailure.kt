/*
 * Serializable action reporting a failed account deletion, with an optional reason.
 */
package com.evrinor.identity.client.common.statemachine

import kotlinx.serialization.Serializable

@Serializable
data class DeleteUserAccountFailure(val failureReason: String? = null) : IdentityUserOperationAction()
