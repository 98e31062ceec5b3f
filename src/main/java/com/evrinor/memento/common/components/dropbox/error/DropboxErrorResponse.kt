/*
 * Serializable error body that implements TokenErrorResponse through its nested error tag.
 */
package com.evrinor.memento.common.components.dropbox.error

import com.evrinor.memento.common.components.TokenErrorResponse
import kotlinx.serialization.Serializable

@Serializable
data class DropboxErrorResponse(
    val error: Error,
    val error_summary: String
) :TokenErrorResponse {
    /**
     * Reports only the tag; error_summary is kept but not returned here.
     */
    override fun errorText(): String {
        return error.tag
    }
}
