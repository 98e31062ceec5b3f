/*
 * A serializable IdentityUserOperationAction that carries one email string as its only payload.
 */
package com.evrinor.identity.client.common.statemachine

import kotlinx.serialization.Serializable

@Serializable
data class GetUserEmailSuccess(val email: String) : IdentityUserOperationAction()
