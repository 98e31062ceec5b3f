/*
 * Holds the English labels of the search screen and its filters: which drives to search, a file
 * category and a range of years. Each is an open val a locale set may override.
 */
package com.evrinor.memento.common.localization

import com.evrinor.common.localization.LocalizationDefinitions

abstract class MementoSearchStrings : LocalizationDefinitions {
    open val title = "Search"
    open val filters = "Filters"
    open val clearFilters = "Clear filters"
    open val drives = "Drives"
    open val fileCategory = "File category"
    open val yearsFrom = "From year"
    open val yearsTo = "To year"
    open val audio = "Audio"
    open val video = "Video"
    open val image = "Images"
    open val document = "Documents"
    open val spreadsheet = "Spreadsheets"
    open val pdf = "PDF"
    open val other = "Other"
}
