/*
 * Serializable scroll request keyed by requestId and storageId, whose target node may be null.
 */
package com.evrinor.memento.client.common.statemachine.storage

import kotlinx.serialization.Serializable

@Serializable
data class ConsumableScrollRequest(
    val requestId: ULong,
    val storageId: String,
    val presentableFileItemNode: PresentableFileItemNode?,
)
