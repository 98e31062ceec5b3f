/*
 * Serializable user-operation action with no payload; as an object, it has one shared instance.
 */
package com.evrinor.identity.client.common.statemachine

import kotlinx.serialization.Serializable

@Serializable
object UserRequestedDeleteUserAccount : IdentityUserOperationAction()
