/*
 * Reports a failed search in one storage as a serializable file storage action.
 */
package com.evrinor.memento.client.common.statemachine.storage

import kotlinx.serialization.Serializable

@Serializable
data class SearchFailure(val originalSearchTerm: String, val storageId: String, val failureReason: String): FileStorageAction()
