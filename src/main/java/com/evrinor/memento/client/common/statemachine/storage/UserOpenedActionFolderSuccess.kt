/*
 * Serializable storage action carrying loaded-folder updates as pairs of a string key and a folder
 * node.
 */
package com.evrinor.memento.client.common.statemachine.storage

import kotlinx.serialization.Serializable

@Serializable
data class UserOpenedActionFolderSuccess(val updatedLoadedFoldersMaps: List<Pair<String, PresentableFileItemNode>>):
    FileStorageAction()
