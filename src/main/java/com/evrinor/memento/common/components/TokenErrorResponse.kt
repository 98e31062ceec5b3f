package com.evrinor.memento.common.components

/**
 * The error body a provider sends when it refuses a token.
 */
interface TokenErrorResponse {
    fun errorText(): String
}
