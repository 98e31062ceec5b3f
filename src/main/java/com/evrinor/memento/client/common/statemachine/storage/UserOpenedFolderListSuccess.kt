/*
 * Serializable storage action carrying string-keyed folder nodes for a successful folder list.
 */
package com.evrinor.memento.client.common.statemachine.storage

import kotlinx.serialization.Serializable

@Serializable
data class UserOpenedFolderListSuccess(
    val folderMap: Map<String, PresentableFileItemNode>
) : FileStorageAction()
