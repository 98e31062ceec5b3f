/*
 * Serializable file-storage action carrying a list of PresentableFileItemNode values, each paired
 * with a string key.
 */
package com.evrinor.memento.client.common.statemachine.storage

import kotlinx.serialization.Serializable

@Serializable
data class UserOpenedFolderSuccess(
    val updatedLoadedFoldersMaps: List<Pair<String, PresentableFileItemNode>>,
): FileStorageAction()
