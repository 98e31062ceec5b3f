/*
 * Declares a stateless, serializable singleton action in the IdentityUserOperationAction
 * hierarchy.
 */
package com.evrinor.identity.client.common.statemachine

import kotlinx.serialization.Serializable

@Serializable
object UserRequestedGetUserEmailRequest : IdentityUserOperationAction()
