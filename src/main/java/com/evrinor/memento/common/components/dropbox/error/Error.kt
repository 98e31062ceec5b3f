package com.evrinor.memento.common.components.dropbox.error

/**
 * Carries only the tag string that errorText returns.
 */
data class Error(
    val tag: String
)
