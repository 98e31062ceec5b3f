/*
 * Holds the default English messages for problems found before a copy, move or rename. Plain
 * conflicts are open properties. Messages that list names or sizes are open functions that take
 * those values. A locale subclass can override either kind.
 */
package com.evrinor.memento.common.localization

import com.evrinor.common.localization.LocalizationDefinitions

abstract class MementoActionProblemStrings : LocalizationDefinitions {
    open val twoFilesWithSameName = "Two files with same name cannot be copied to the same folder"
    open val twoFoldersWithSameName = "Two folders with same name cannot be copied to the same folder"
    open val fileAndFolderWithSameName = "File and a folder with a same name cannot be copied to the same folder"
    open val multipleItemsWithSameName = "There are multiple files and/or folders with the same name in target folder"
    open val sourceItemsWithSameName = "In the files you are trying to transfer there are multiple files and/or folders with the same name."
    open val sameNameDifferentCapitalisation = "In the files you are trying to transfer there are multiple files and/or folders with the same name and different capitalisation."
    open val emptyFileUnallowed = "There are empty files in the files you are trying to transfer. This provider doesn't allow that"
    open val fileWithSameNameExists = "There is already a file with the same name."
    open val folderWithSameNameExists = "There is already a folder with the same name."
    open val itemWithSameNameExists = "There is already an item with the same name."
    open val itemWithSameNameDifferentCapitalisationExists = "There is already an item with the same name but different capitalisation."
    open val notEnoughSpace = "Not enough free space in target storage."

    /**
     * The list is inserted through its default toString, so ["." , " "] appears with its brackets
     * and comma-separated items, such as "[., ]".
     */
    open fun nameHasForbiddenEndingCharacters(forbiddenCharacters: List<String>) = "$forbiddenCharacters are forbidden as ending characters."

    open fun nameHasForbiddenCharacters(forbiddenCharacters: List<String>) = "$forbiddenCharacters are forbidden in the file name."

    open fun nameIsForbidden(reservedFileNames: List<String>) = "$reservedFileNames are not allowed as file names."

    /**
     * A property with the same name also exists; Kotlin keeps the two apart because this one is a
     * function. Both byte counts are divided by 1024 with unsigned integer division, which drops
     * the remainder: 1536 bytes shows as 1 KB, and anything under 1024 shows as 0 KB.
     */
    open fun notEnoughSpace(requiredSpace: ULong, freeSpace: ULong) = "Insufficient storage space: ${requiredSpace / 1024u} KB needed, ${freeSpace / 1024u} KB is free."

}
