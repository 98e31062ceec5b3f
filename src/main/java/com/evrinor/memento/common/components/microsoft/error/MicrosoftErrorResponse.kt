package com.evrinor.memento.common.components.microsoft.error

import com.evrinor.memento.common.components.TokenErrorResponse
import kotlinx.serialization.Serializable

/**
 * The error body of the Microsoft identity platform's token endpoint.
 */
@Serializable
data class MicrosoftErrorResponse(
    val error: String? = null,
    val error_description: String? = null
) : TokenErrorResponse {
    override fun errorText(): String {
        return error ?: ""
    }
}
