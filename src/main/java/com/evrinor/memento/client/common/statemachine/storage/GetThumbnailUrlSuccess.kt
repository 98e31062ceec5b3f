/*
 * Serializable action that carries the URL obtained for one storage id.
 */
package com.evrinor.memento.client.common.statemachine.storage

import kotlinx.serialization.Serializable

@Serializable
data class GetThumbnailUrlSuccess(val storageId: String, val url: String): FileStorageAction()
