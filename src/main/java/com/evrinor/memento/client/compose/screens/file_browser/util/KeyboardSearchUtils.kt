/*
 * Matches typed search characters as an in-order, not necessarily adjacent, case-sensitive
 * subsequence of a string. One function answers yes or no; the other returns the matched
 * positions.
 */
package com.evrinor.memento.client.compose.screens.file_browser.util

@Suppress("NestedBlockDepth")
fun containsSubsequence(sequence: String, string: String): Boolean {
    var index = 0
    sequence.forEach {
        val targetIndex = string.indexOf(it, index)
        if (targetIndex == -1) {
            return false
        } else {
            index = targetIndex + 1
        }
    }
    return true
}

@Suppress("NestedBlockDepth")
fun indexesOfFirstOccurrence(charSequence: String, targetString: String): List<Int> {
    var index = 0
    val result = mutableListOf<Int>()
    charSequence.forEach {
        // Each search starts just after the previous match, so "ac" in "abcac" gives [0, 2].
        val targetIndex = targetString.indexOf(it, index)
        if (targetIndex == -1) {
            return listOf()
        } else {
            result.add(targetIndex)
            index = targetIndex + 1
        }
    }
    return result
}
