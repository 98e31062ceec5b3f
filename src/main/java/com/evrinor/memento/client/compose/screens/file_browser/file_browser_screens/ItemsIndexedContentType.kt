package com.evrinor.memento.client.compose.screens.file_browser.file_browser_screens

/**
 * Every index maps to the null content type. An out-of-range index still throws.
 */
class ItemsIndexedContentType(
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // The item is read, but all items share the same (null) content type
        items[index]
        return null
    }

}
