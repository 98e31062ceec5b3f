package com.evrinor.memento.common.components.file_validation

import com.evrinor.memento.common.model.files.MementoFile
import com.evrinor.memento.common.model.files.MementoFileItem
import com.evrinor.memento.common.model.files.MementoFolder
import com.evrinor.memento.common.model.files.MementoFolderWithFullSubtree

/**
 * The checks of a transfer that hold for every storage. A level is a set of items that end up in
 * one folder: the items transferred, or the children of one folder of their subtrees.
 */
object DefaultCheckers {
    /**
     * Every item of the level that shares its exact name with another.
     */
    fun checkLevelForDuplicates(level: Collection<MementoFileItem>): List<FileOperationProblem> {
        return level.groupBy { it.name }.values.filter { it.size > 1 }.flatten().map { DuplicateNamesNotAllowed(it) }
    }

    /**
     * Every item of the level whose name equals another's but for capitalisation.
     */
    fun checkLevelForCapitalisation(level: Collection<MementoFileItem>): List<FileOperationProblem> {
        return level.groupBy { it.name.lowercase() }.values
            .filter { group -> group.map { it.name }.distinct().size > 1 }
            .flatten()
            .map { SameNameDifferentCapitalisationNotAllowed(it) }
    }

    fun checkForSourceDuplicates(subtree: MementoFolderWithFullSubtree): List<FileOperationProblem> {
        return checkLevelForDuplicates(level(subtree)) + subtree.folderChildren.flatMap { checkForSourceDuplicates(it) }
    }

    fun checkForCapitalisation(subtree: MementoFolderWithFullSubtree): List<FileOperationProblem> {
        return checkLevelForCapitalisation(level(subtree)) + subtree.folderChildren.flatMap { checkForCapitalisation(it) }
    }

    /**
     * The bytes of all files in the subtree.
     */
    fun calculateSize(subtree: MementoFolderWithFullSubtree): ULong {
        return subtree.fileChildren.fold(0uL) { sum, file -> sum + file.size } +
                subtree.folderChildren.fold(0uL) { sum, folder -> sum + calculateSize(folder) }
    }

    fun checkIfSpaceIsSufficient(requiredSize: ULong, targetFreeSpaceSize: ULong): List<FileOperationProblem> {
        return if (requiredSize > targetFreeSpaceSize) {
            listOf(InsufficientStorageSpace(targetFreeSpaceSize, requiredSize))
        } else {
            emptyList()
        }
    }

    /**
     * The clashes of the items transferred with the items already in the target folder. The
     * subtrees of the folders transferred are checked by the source checks above, so a folder
     * clashes here by its own name only.
     */
    @Suppress("UNUSED_PARAMETER")
    suspend fun transferProblems(
        sourceSet: Set<MementoFileItem>,
        subtreeList: List<MementoFolderWithFullSubtree>,
        targetFolder: MementoFolder
    ): List<FileOperationProblem> {
        val targetItems = targetFolder.listFileItems()
        return sourceSet.mapNotNull { source ->
            val sameName = targetItems.filter { it.name == source.name }
            val target = sameName.firstOrNull()
            when {
                target == null -> null
                sameName.size > 1 -> MultipleItemsInTargetFolderWithSameName(source, target)
                source is MementoFile && target is MementoFile -> FilesWithSameName(source, target)
                source is MementoFolder && target is MementoFolder -> FoldersWithSameName(source, target)
                else -> FileAndFolderWithSameName(source, target)
            }
        }
    }

    private fun level(subtree: MementoFolderWithFullSubtree): List<MementoFileItem> =
        subtree.fileChildren + subtree.folderChildren.map { it.mementoFolder }
}
