package com.evrinor.memento.common.components.google

import kotlinx.serialization.Serializable

/**
 * The user of Drive's about resource. Every field defaults to null, so absent keys decode.
 */
@Serializable
data class GoogleUser(
    val displayName: String? = null,
    val emailAddress: String? = null,
    val permissionId: String? = null,
    val photoLink: String? = null,
    val me: Boolean? = null,
)
