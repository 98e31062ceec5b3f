/*
 * Holds a serializable snapshot of a folder upload's progress: folder-structure status, pending
 * and finished files with their folders, and per-pair upload state.
 */
package com.evrinor.memento.common.components

import com.evrinor.memento.common.model.files.MementoFile
import com.evrinor.memento.common.model.files.MementoFolder
import kotlinx.serialization.Serializable

/**
 * The individual state map is keyed by the same file-to-folder pairs that appear in the two file
 * maps.
 */
@Serializable
data class SnapshotOfUploadFolderState(
    val folderStructureCreated: Boolean,
    val filesLeftToTransfer: Map<MementoFile, MementoFolder>,
    val filesTransferred: Map<MementoFile, MementoFolder>,
    val individualUploadStateMap: Map<Pair<MementoFile, MementoFolder>, SnapshotOfUploadState>,
)
