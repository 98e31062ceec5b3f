/*
 * Overrides all ten labels of MementoOperationStrings with German text, so a de_DE lookup never
 * falls back to an English label.
 */
package com.evrinor.memento.common.localization

import com.evrinor.annotations.LocalizedStringImplementation

/**
 * The de_DE set.
 */
@LocalizedStringImplementation("de_DE")
object MementoOperationStringsDeDe : MementoOperationStrings() {
    /**
     * The folder and storage kinds use "wird …" phrasing, while copy, move, delete, rename and
     * sync use bare verbal nouns.
     */
    override val addFolderOperationTypeDescription = "Ordner wird erstellt"
    override val addStorageOperationTypeDescription = "Speicher wird hinzugefügt"
    override val copyOperationTypeDescription = "Kopieren"
    override val moveOperationTypeDescription = "Verschieben"
    override val deleteOperationTypeDescription = "Löschen"
    override val renameOperationTypeDescription = "Umbenennen"
    override val removeStorageOperationTypeDescription = "Speicher wird entfernt"
    override val syncingOperationTypeDescription = "Synchronisieren"
    override val transferProblemOperationTypeDescription = "Übertragung wird geprüft"
    override val gettingStorageInfo = "Speicherinformationen werden abgerufen"
}
