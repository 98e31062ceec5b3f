/*
 * Holds two serializable folder maps, each stored as a list of String and PresentableFileItemNode
 * pairs.
 */
package com.evrinor.memento.client.common.statemachine.storage

import kotlinx.serialization.Serializable

@Serializable
data class TransferSuccessFolderMaps(
    val updatedLoadedFoldersMaps: List<kotlin.Pair<String, PresentableFileItemNode>>,
    val updatedListViewFolderMap: List<kotlin.Pair<String, PresentableFileItemNode>>,
)
