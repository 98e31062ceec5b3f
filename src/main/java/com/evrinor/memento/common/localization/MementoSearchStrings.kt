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
}
