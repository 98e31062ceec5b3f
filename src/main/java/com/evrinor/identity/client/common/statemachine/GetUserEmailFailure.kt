/*
 * Serializable user-operation action for a failed email fetch; failureReason defaults to null when
 * omitted.
 */
package com.evrinor.identity.client.common.statemachine

import kotlinx.serialization.Serializable

@Serializable
internal data class GetUserEmailFailure(
    val failureReason: String? = null
) : IdentityUserOperationAction()
