package com.evrinor.identity.common.usecase.registration

import kotlinx.serialization.Serializable

/**
 * Asks for a connector code to be e-mailed to this address.
 */
@Serializable
data class PasswordlessConnectorCodeRequest(val email: String)
