/*
 * Supplies the default English text for the file browser screen: fixed labels, dialog titles and
 * messages as open properties, and open functions for texts that embed runtime values such as
 * counts, names and destinations. A subclass for another language overrides any member it
 * translates. The functions let a translation put the inserted value wherever its own sentence
 * needs it.
 */
package com.evrinor.memento.common.localization

import com.evrinor.common.localization.LocalizationDefinitions

@Suppress("PropertyName")
abstract class MementoFileBrowserScreenStrings : LocalizationDefinitions {
    open val name = "Name"
    open val lastTouched = "Last touched"
    open val lastModified = "Last modified"
    open val size = "Size"
    open val type = "Type"
    open val path = "Path"
    open val removeStorage = "Remove"
    open fun addDriveButton(providerName: String) : String = "Add $providerName"
    /**
     * The functions interpolate their arguments unchanged, so the caller formats values first; for
     * example dragItemInfo("3") returns "Selected 3 items".
     */
    open fun dragItemInfo(sourceSize : String) = "Selected $sourceSize items"
    open fun movingItemsInfo(sourceSize : String) = "Moving $sourceSize items"
    open fun selectedItems(number : String) = "$number items"
    open val account = "Account"
    open fun moveExplanation(source : String, destination : String) : String = "Do you want to move $source to $destination?"
    /**
     * Unlike the other count templates, this one takes a UInt and relies on its toString, so 3u
     * with "Archive" yields "Do you want to move 3 items to Archive?", and a negative count cannot
     * be passed in.
     */
    open fun moveSeveralItemsExplanation(numberOfFiles: UInt, destination : String) : String = "Do you want to move $numberOfFiles items to $destination?"
    open val addDriveAccount = "Add drive account"
    open val multiSelect = "Select multiple"
    open val selected = "Selected"
    open val move = "Move"
    open val copy = "Copy"
    open val rename = "Rename"
    open val listView = "List view"
    open val treeView = "Tree view"
    open val gridView = "Grid view"
    open val switchTo = "Switch to"
    open val replace = "Replace"
    open val applyToAll = "Apply to all"
    open val download = "Download"
    open val delete = "Delete"
    open val itemDetails = "Item details"
    open val moveToTrash = "Move to trash"
    open val permanentlyDelete = "Delete permanently"
    /**
     * There are two confirmation texts: one offers both trash and permanent deletion, the other
     * only trash, and the matching action labels are moveToTrash and permanentlyDelete.
     */
    open val moveToTrashOrDelete = "Are you sure you want to move to trash or delete permanently?"
    open val moveToTrashQuestion = "Are you sure you want to move to trash?"
    open val create = "Create"
    open val cancel = "Cancel"
    open val settings = "Account settings"
    open val navigation = "Navigation"
    open val addNewSpace = "Add a new space"
    open val chooseDrive = "Choose drive"
    open val sortBy = "Sort By"
    open val experienceFullSolution = "to experience the full mementō solution"
    open val newFolder = "New Folder"
    open val linkDevice = "Link another device"
    open val bottomDrawerOptions = "What would you like to do?"
    open val folder = "folder"
    open val folderName = "Folder name"
    open val file = "file"
    open val to = "to" //This names the direction between source and destination, i.e. 'From' 'Google drive' 'to' 'local storage'
    open val actions = "Actions"
    open val actionProblems = "Action problems"
    open val sourceProblems = "Source problems"
    open val destinationProblems = "Destination problems"
    open val seemsToBeAProblem = "There seems to be a problem."
    open val tryAgain = "Try again"
    open val areYouSure = "Are you sure?"
    open val multipleFilesSameName = "It seems you already have a file with this name at the target location. What would you like to do?"
    open val localStorage = "Local storage"
    open val showHidden = "Show hidden"
    open val hideHidden = "Hide hidden"
    open val openFileError = "Could not open file!"
    open val openFileLocalOnly = "Opening files is only supported on local storage at this moment"
    open val namingProblem = "Naming problem"
    open val loadMobileDataTitle = "Transfer using mobile data?"
    open val mobileDataTransferText = "Are you sure you want to transfer files using mobile data?"
    /**
     * The three literals are joined with + into one sentence, and each piece before the last ends
     * with a space so the words do not run together.
     */
    open val networkSwitchText = "We noticed you have switched from WiFi to mobile data. " +
            "Would you like to continue transferring  using mobile data, " +
            "or continue as soon as you have switched back to WiFi?"
    /**
     * Together with loadMobileDataAction and exitLoadingFile, this is one of the option texts for
     * the mobile data prompts above.
     */
    open val dontAskUntilNextChange = "Apply to all future transfers and don't ask me again until next change."
    open val loadMobileDataAction = "Yes, please"
    open val exitLoadingFile = "Continue later with Wi-Fi"
    /**
     * Three separate failure texts tell apart a preview that is not offered at all, a preview that
     * failed to load, and item details that could not be fetched.
     */
    open val previewNotAvailable = "Preview not available."
    open val previewNotLoaded = "Preview could not be loaded."
    open val detailsNotRetrieved = "Item details could not be retrieved."
}
