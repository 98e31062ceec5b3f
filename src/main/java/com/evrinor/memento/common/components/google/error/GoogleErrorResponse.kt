/*
 * Decodes an error payload and exposes its error field as the TokenErrorResponse text.
 */
package com.evrinor.memento.common.components.google.error

import com.evrinor.memento.common.components.TokenErrorResponse
import kotlinx.serialization.Serializable

@Serializable
data class GoogleErrorResponse(
    val error: String? = null,
    val error_description: String? = null
): TokenErrorResponse {
    override fun errorText(): String {
        // A missing error yields an empty string.
        return error ?: ""
    }
}
