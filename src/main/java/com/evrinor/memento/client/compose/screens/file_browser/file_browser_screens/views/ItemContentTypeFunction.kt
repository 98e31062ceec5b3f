package com.evrinor.memento.client.compose.screens.file_browser.file_browser_screens.views

// Default content type: no content type for any item
internal class ItemContentTypeFunction(
    private val items: List<Any>,
): (Int) -> Any? {
    /**
     * An index outside items throws; any valid index yields null.
     */
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
