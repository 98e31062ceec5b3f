/*
 * Serializable file-storage action for a failed thumbnail URL request, carrying only a text
 * message.
 */
package com.evrinor.memento.client.common.statemachine.storage

import kotlinx.serialization.Serializable

@Serializable
data class GetThumbnailUrlFailure(val message: String) : FileStorageAction()
