/*
 * Carries a username validation failure message as a serializable runtime exception.
 */
package com.evrinor.identity.common.components.util

import kotlinx.serialization.Serializable

@Serializable
data class UsernameValidationException(override val message: String): RuntimeException(message)
