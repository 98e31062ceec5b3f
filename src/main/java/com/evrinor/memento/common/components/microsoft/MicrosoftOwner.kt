package com.evrinor.memento.common.components.microsoft

import kotlinx.serialization.Serializable

/**
 * The owner of a shared item (a Graph identitySet); only the user identity is read.
 */
@Serializable
data class MicrosoftOwner(val user: User? = null) {
    @Serializable
    data class User(
        val id: String? = null,
        val displayName: String? = null,
    )
}
