/*
 * Serializable singleton action signalling that account deletion succeeded, carrying no data.
 */
package com.evrinor.identity.client.common.statemachine

import kotlinx.serialization.Serializable

@Serializable
object DeleteUserAccountSuccess : IdentityUserOperationAction()
