/*
 * Serializable registration action whose only payload is an email address.
 */
package com.evrinor.identity.client.common.statemachine

import kotlinx.serialization.Serializable

@Serializable
data class RequestConnectorCode(val email: String): IdentityRegistrationAction()
