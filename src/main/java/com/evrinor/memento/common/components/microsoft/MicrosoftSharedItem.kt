package com.evrinor.memento.common.components.microsoft

import kotlinx.serialization.Serializable

/**
 * An item of sharedWithMe; the shared item itself, in its owner's drive, is remoteItem.
 */
@Serializable
data class MicrosoftSharedItem(
    val id: String? = null,
    val name: String? = null,
    val remoteItem: MicrosoftFileItem? = null,
)
