/*
 * Serializable base for identity actions about user operations, placed under IdentityAction.
 */
package com.evrinor.identity.client.common.statemachine

import kotlinx.serialization.Serializable

@Serializable
sealed class IdentityUserOperationAction : IdentityAction()
