/*
 * Holds the default English text that describes each image the app shows, from cloud provider and
 * app logos to action, device and payment-plan icons. Every entry is an open property with an
 * English initializer, so a subclass for another language overrides only the entries it translates
 * and inherits the rest. The class is abstract but declares no abstract members, so it is only
 * used through a subclass, and each text is read directly by property name with no formatting
 * step.
 */
package com.evrinor.memento.common.localization

import com.evrinor.common.localization.LocalizationDefinitions

/**
 * Silences the IDE naming inspections for properties; it has no effect at runtime, so removing it
 * only brings the warnings back.
 */
@Suppress("PropertyName", "PrivatePropertyName")
abstract class MementoDrawablesStrings : LocalizationDefinitions {
    
    /**
     * The provider logo texts only name the brand, unlike the icon texts below, which pair what
     * the image shows with what using it does.
     */
    open val gdriveLogo = "Google drive logo"
    open val onedriveLogo = "One drive logo"
    open val dropboxLogo = "Dropbox logo"
    open val logo = "Memento logo"
    open val logoDark = "Memento logo dark variant"
    open val folderIcon = "Icon representing a closed folder"
    open val folderOpenIcon = "Icon representing a open folder"
    open val fileIcon = "Icon representing a file"
    open val copyIcon = "Icon representing copy functionality"
    open val cutIcon = "Icon representing cut functionality"
    open val downloadIcon = "Icon representing downward facing arrow, signifying download functionality"
    open val shareIcon = "Icon representing share functionality"
    open val deleteIcon = "Icon representing a garbage bin, signifying delete functionality"
    open val cloudContourIcon = "Icon representing a cloud outline"
    open val searchIcon = "Icon representing a magnifying glass signifying search functionality"
    open val calendar = "Icon representing a calendar signifying pick date functionality"
    open val accountIcon = "Icon representing account functionality "
    /**
     * This text lists the menu's actions, rename and remove storage, inside the description
     * itself, so it has to be edited by hand if that menu's actions change.
     */
    open val threeCirclesIcon = "Icon represented by three vertical circles, signifying a menu with rename and remove storage functionality"
    open val refresh = "Clockwise circular arrow, representing refresh or reload functionality"
    open val chevronRight = "Icon representing closed folder"
    open val chevronDown = "Icon representing ability to open a dropdown menu"
    open val chevronUp = "Icon representing ability to close dropdown menu"
    /**
     * The caret pair describes list state, up for open and down for closed, while the chevron pair
     * above describes the action a tap performs, down to open and up to close.
     */
    open val caretUp = "Icon representing open collapsable list"
    open val caretDown = "Icon representing closed collapsable list"
    open val addDriveIcon = "Icon representing add drive functionality"
    open val hamburgerIcon = "Icon representing open navigation functionality"
    open val settingsIcon = "Icon representing open settings functionality"
    open val exitIcon = "Icon representing exit functionality"
    open val questionIcon = "Icon representing a question mark, signifying a helpful hint"
    open val move = "Icon representing right arrow, signifying move functionality"
    open val rename = "Icon representing a pencil, signifying rename functionality"
    /**
     * These three view-mode texts describe the icons for the modes that listView, treeView and
     * gridView in MementoFileBrowserScreenStrings label as button text.
     */
    open val treeView = "Icon representing a tree, signifying tree view functionality"
    open val listView = "Icon representing a list, signifying list view functionality"
    open val gridView = "Icon representing a grid, signifying grid view functionality"
    open val back = "Icon representing a left facing arrow, signifying back one folder in list view"
    /**
     * Icons that signal a state rather than an action, such as this one and the two check marks
     * below, describe the meaning the user should take from them.
     */
    open val handWaving = "Icon of a hand that is waving, representing a change that you should know about"
    open val circleWavyCheckMark = "Icon of a checkmark in a wavy circle, signifying success or a request to a approve"
    open val check = "Icon representing a checkmark, signifying success or a request to approve"
    open val clock = "Icon representing a clock"
    open val multiSelect = "Icon representing a checkbox, signifying multi file select functionality"
    open val userGear = "Icon representing a person with a gear next to them, signifying personal settings"
    open val addFolder = "Icon representing a folder with plus sign, signifying add folder functionality"
    open val syncDevice = "Icon representing a qr code, signifying sync device functionality"
    open val removeStorage = "Icon representing a cloud with a slash, signifying remove storage functionality"
    open val editDevice = "Icon representing a pen editing text, signifying editing a device"
    open val deleteDevice = "Icon representing a trashcan, signifying removing or deleting"
    open val deviceMobile = "Icon representing a mobile phone, signifying mobile device"
    open val deviceComputer = "Icon representing a computer monitor, signifying desktop/laptop device"
    open val hardDisk = "Icon representing a hard disk, signifying local storage"
    open val warningCircle = "Icon representing a circle with an exclamation mark, signifying a warning"
    open val signOut = "Icon representing a door and a right pointing arrow, signifying remove storage functionality"
    open val shared = "Icon representing a 2 persons, signifying that the item is shared"
    open val plus = "Icon representing addition of an item"
    open val smiley = "Icon representing a smiley face"
    /**
     * The eye pair follows the hidden-items toggle: the open eye shows hidden items and the closed
     * eye hides them, the same actions labelled by showHidden and hideHidden in
     * MementoFileBrowserScreenStrings.
     */
    open val eye = "Icon representing an opened eye, signifying show hidden items"
    open val eyeClosed = "Icon representing a closed eye, signifying hide hidden items"
    open val maximize = "Icon representing outward facing arrows, signifying maximize window"
    open val minimize = "Icon representing inward facing arrows, signifying minimize window"
    open val envelope = "Icon representing an envelope, signifying an email address"
    /**
     * The store front and the checked circle both relate to payment plans, one to a plan offer and
     * the other to marking the plan currently in use.
     */
    open val storeFront = "Icon representing a store front, signifying an payment plan"
    open val checkedCircle = "Icon representing a checked circle, signifying the current payment plan"
    
    
}
