/*
 * Turns an (index, item) key lambda into an index-only one by looking the item up in items.
 */
package com.evrinor.memento.client.compose.screens.file_browser.file_browser_screens.views

internal class ItemKeyFunction(
    private val key: ((index: Int, item: Any) -> Any),
    private val items: List<Any>,
): (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
