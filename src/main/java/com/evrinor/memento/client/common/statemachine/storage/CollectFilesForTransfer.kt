package com.evrinor.memento.client.common.statemachine.storage

import com.evrinor.memento.common.model.files.MementoFile
import com.evrinor.memento.common.model.files.MementoFolder
import com.evrinor.memento.common.model.files.ModifyDuringTransfer

/**
 * Creates this folder (under the new name its modification gives; one replacing a folder of its
 * name merges into it, as within a local drive) and every folder below it in [destination], and
 * lists each file below it with the folder it goes to.
 */
internal suspend fun MementoFolder.collectFilesForTransfer(
    destination: MementoFolder,
    modificationsToApply: Set<ModifyDuringTransfer>
): List<Pair<MementoFile, MementoFolder>> {
    val modification = modificationsToApply.singleOrNull { it.fileItem == this }
    val targetName = modification?.newName ?: name
    val target = destination.listFileItems().filterIsInstance<MementoFolder>()
        .singleOrNull { it.name == targetName && modification?.overwrite == true } ?: destination.createFolder(targetName)
    return listFileItems().flatMap { child ->
        when (child) {
            is MementoFile -> listOf(child to target)
            is MementoFolder -> child.collectFilesForTransfer(target, modificationsToApply)
            else -> emptyList()
        }
    }
}
