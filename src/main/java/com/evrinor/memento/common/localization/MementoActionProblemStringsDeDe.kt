/*
 * Supplies the German texts for problems found when transferring, creating or renaming. It
 * overrides each open text of MementoActionProblemStrings, and its functions build their messages
 * from the problem's data.
 */
package com.evrinor.memento.common.localization

import com.evrinor.annotations.LocalizedStringImplementation

/**
 * The de_DE set.
 */
@LocalizedStringImplementation("de_DE")
object MementoActionProblemStringsDeDe : MementoActionProblemStrings() {
    override val twoFilesWithSameName = "Zwei Dateien mit demselben Namen können nicht in denselben Ordner kopiert werden"
    override val twoFoldersWithSameName = "Zwei Ordner mit demselben Namen können nicht in denselben Ordner kopiert werden"
    override val fileAndFolderWithSameName = "Eine Datei und ein Ordner mit demselben Namen können nicht in denselben Ordner kopiert werden"
    override val multipleItemsWithSameName = "Im Zielordner gibt es mehrere Dateien und/oder Ordner mit demselben Namen"
    /**
     * These three texts are about the items being transferred, not about what is already in the
     * target.
     */
    override val sourceItemsWithSameName = "Unter den Dateien, die Sie übertragen möchten, gibt es mehrere Dateien und/oder Ordner mit demselben Namen."
    override val sameNameDifferentCapitalisation = "Unter den Dateien, die Sie übertragen möchten, gibt es mehrere Dateien und/oder Ordner mit demselben Namen in unterschiedlicher Groß- und Kleinschreibung."
    override val emptyFileUnallowed = "Unter den Dateien, die Sie übertragen möchten, gibt es leere Dateien. Dieser Anbieter erlaubt das nicht"
    override val fileWithSameNameExists = "Es gibt bereits eine Datei mit demselben Namen."
    override val folderWithSameNameExists = "Es gibt bereits einen Ordner mit demselben Namen."
    override val itemWithSameNameExists = "Es gibt bereits ein Element mit demselben Namen."
    override val itemWithSameNameDifferentCapitalisationExists = "Es gibt bereits ein Element mit demselben Namen in anderer Groß- und Kleinschreibung."
    /**
     * A fixed text. The notEnoughSpace function below also states the sizes.
     */
    override val notEnoughSpace = "Nicht genügend freier Speicherplatz im Zielspeicher."

    /**
     * The list is written through List.toString, so ["?", "."] gives "[?, .] sind als letzte
     * Zeichen nicht erlaubt."
     */
    override fun nameHasForbiddenEndingCharacters(forbiddenCharacters: List<String>) = "$forbiddenCharacters sind als letzte Zeichen nicht erlaubt."

    override fun nameHasForbiddenCharacters(forbiddenCharacters: List<String>) = "$forbiddenCharacters sind im Dateinamen nicht erlaubt."

    /**
     * The reserved names are listed the same way, e.g. "[CON] sind als Dateinamen nicht erlaubt."
     */
    override fun nameIsForbidden(reservedFileNames: List<String>) = "$reservedFileNames sind als Dateinamen nicht erlaubt."

    /**
     * Unsigned division by 1024 truncates, so 5000 bytes needed shows as 4 KB, and anything under
     * 1024 bytes shows as 0 KB.
     */
    override fun notEnoughSpace(requiredSpace: ULong, freeSpace: ULong) = "Nicht genügend Speicherplatz: ${requiredSpace / 1024u} KB benötigt, ${freeSpace / 1024u} KB frei."
}
