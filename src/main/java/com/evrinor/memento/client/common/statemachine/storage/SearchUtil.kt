/*
 * Narrows search result lists by file category and by a span of calendar years, judged on each
 * result's lastTouched. A year span runs from January 1 at midnight to December 31 at 23:59:59, in
 * the system default time zone. Results without lastTouched never pass a year filter.
 */
package com.evrinor.memento.client.common.statemachine.storage

import com.evrinor.memento.common.model.files.MementoSearchResult
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toInstant
import kotlinx.datetime.toLocalDateTime

object SearchUtil {
    fun filterResultList(fileList: List<MementoSearchResult>,
                         fileCategories: Set<FileCategory>,
                         yearRange: Pair<Int?, Int?>): List<MementoSearchResult> {
        // An empty category set means no category filter, so every result is kept.
        val categoryFilteredList = if (fileCategories.isNotEmpty()) {
            fileList.filter {
                FileCategoryUtil.fileIsInCategory(fileCategories, it)
            }
        } else {
            fileList.toList()
        }
        val periodFilteredList = if (yearRange.first != null || yearRange.second != null) {
            // Missing bounds default to the earliest representable year and the current year
            val minYear = Instant.DISTANT_PAST.toLocalDateTime(TimeZone.currentSystemDefault()).year
            // An open start, or one at or below minYear, becomes minYear.
            val startYear = yearRange.first?.let { if (it > minYear) it else minYear } ?: minYear
            // An open end becomes the current year, so (2020, null) keeps results from 2020
            // through the end of this year.
            val endYear = yearRange.second ?: Clock.System.now().toLocalDateTime(TimeZone.currentSystemDefault()).year
            categoryFilteredList.filter {
                it.lastTouched != null && it.lastTouched!! >= LocalDateTime(startYear, 1, 1, 0, 0, 0).toInstant(TimeZone.currentSystemDefault()) && it.lastTouched!! <= LocalDateTime(endYear, 12, 31, 23, 59, 59).toInstant(TimeZone.currentSystemDefault())
            }
        } else {
            categoryFilteredList
        }
        return periodFilteredList
    }

    /**
     * Unlike filterResultList, both years are required, and a null list yields an empty list.
     */
    fun filterResultListByPeriod(searchResults: List<MementoSearchResult>?, startYear: Int, endYear: Int): List<MementoSearchResult> =
        searchResults?.filter { item ->
            item.lastTouched != null && item.lastTouched!! >= LocalDateTime(startYear, 1, 1, 0, 0, 0).toInstant(TimeZone.currentSystemDefault()) && item.lastTouched!! <= LocalDateTime(endYear, 12, 31, 23, 59, 59).toInstant(TimeZone.currentSystemDefault())
        } ?: listOf()
}
