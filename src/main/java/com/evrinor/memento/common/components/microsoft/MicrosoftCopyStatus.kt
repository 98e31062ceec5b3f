package com.evrinor.memento.common.components.microsoft

import kotlinx.serialization.Serializable

/**
 * The state of a copy that Graph runs in the background, as its monitor address reports it;
 * resourceId is the copy's id once status is "completed".
 */
@Serializable
data class MicrosoftCopyStatus(
    val status: String,
    val resourceId: String? = null,
)
