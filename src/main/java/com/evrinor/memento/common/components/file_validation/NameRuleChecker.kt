package com.evrinor.memento.common.components.file_validation

import com.evrinor.memento.common.model.files.MementoFile
import com.evrinor.memento.common.model.files.MementoFileItem
import com.evrinor.memento.common.model.files.MementoFolder
import com.evrinor.memento.common.model.files.MementoFolderWithFullSubtree

/**
 * The naming rules of one platform or provider: characters a name may not contain, characters it
 * may not end with, and names it may not have. On Windows reserved names are matched ignoring case
 * and also with an extension ("con.txt"); elsewhere a name must equal a reserved name exactly.
 */
class NameRuleChecker(
    val forbiddenCharactersLinux: List<String>,
    val forbiddenEndingCharactersLinux: List<String>,
    val forbiddenNamesLinux: List<String>,
    val platform: SupportedPlatforms,
) {
    /**
     * The problems of one name; fileItem is the item the problems are reported for.
     */
    fun namingProblemsSingle(name: String, fileItem: MementoFileItem): List<FileOperationProblem> {
        val problems = mutableListOf<FileOperationProblem>()
        val characters = forbiddenCharactersLinux.filter { name.contains(it) }
        if (characters.isNotEmpty()) {
            problems += NameHasForbiddenCharacters(fileItem, characters)
        }
        val endings = forbiddenEndingCharactersLinux.filter { name.endsWith(it) }
        if (endings.isNotEmpty()) {
            problems += NameHasForbiddenEndingCharacters(fileItem, endings)
        }
        val names = forbiddenNamesLinux.filter { forbidden ->
            if (platform == SupportedPlatforms.WINDOWS) {
                name.equals(forbidden, ignoreCase = true) || name.substringBefore('.').equals(forbidden, ignoreCase = true)
            } else {
                name == forbidden
            }
        }
        if (names.isNotEmpty()) {
            problems += NameIsForbidden(names, fileItem, "$name is a reserved name on $platform")
        }
        return problems
    }

    /**
     * The problems of every name in a folder's subtree, the folder's own name included.
     */
    fun namingProblems(subtree: MementoFolderWithFullSubtree): List<FileOperationProblem> {
        return namingProblemsSingle(subtree.mementoFolder.name, subtree.mementoFolder) +
                subtree.fileChildren.flatMap { namingProblemsSingle(it.name, it) } +
                subtree.folderChildren.flatMap { namingProblems(it) }
    }

    /**
     * What a remote storage checks before it creates or renames an item: throws
     * FileNameProblemException for a name the rules refuse, else NameNotUniqueException for one
     * that another item of parent has.
     */
    suspend fun checkCreateOrRename(name: String, parent: MementoFileItem, source: MementoFileItem?, ignoreCase: Boolean) {
        val fileNameProblems = namingProblemsSingle(name, parent)
        if (fileNameProblems.isNotEmpty()) {
            throw FileNameProblemException(fileNameProblems)
        }
        fileNameIsUnique(name, parent as MementoFolder, source, ignoreCase)?.let {
            throw NameNotUniqueException(name, listOf(it))
        }
    }

    /**
     * The clash, if any, of giving an item in parent the name: source is the item renamed, or null
     * for a new folder. Returns null when no other item in parent has the name (compared ignoring
     * case when ignoreCase is set).
     */
    suspend fun fileNameIsUnique(name: String, parent: MementoFolder, source: MementoFileItem?, ignoreCase: Boolean): FileOperationProblem? {
        val existing = parent.listFileItems().firstOrNull { it != source && it.name.equals(name, ignoreCase) }
            ?: return null
        val type = FileOperationType.CREATE_OR_RENAME
        return when {
            existing.name != name -> SameNameDifferentCapitalisationNotAllowed(existing, type)
            existing is MementoFolder && source !is MementoFile -> FoldersWithSameName(existing, source, type)
            existing is MementoFile && source is MementoFile -> FilesWithSameName(existing, source, type)
            else -> FileAndFolderWithSameName(existing, source, type)
        }
    }
}
