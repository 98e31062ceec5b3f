package com.evrinor.memento.client.compose.screens.file_browser.file_browser_screens

/**
 * Each call does an index lookup and always returns null, so no item gets a content type.
 */
class FileBrowserScreenLargeItemsIndexed(private val items: List<*>): Function1<Int, Any?> {
    // Looks the item up by index but assigns no content type to it.
    override fun invoke(itemIndex: Int): Any? {
        // Throws IndexOutOfBoundsException when itemIndex is outside the list.
        items[itemIndex]
        return null
    }
}
