package com.evrinor.memento.client.compose.screens.file_browser.file_browser_screens

class ItemsIndexedKey(
    private val key: (index: Int, item: Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        // The key gets the item at index. An index outside items throws IndexOutOfBoundsException
        // before key is called.
        return key(index, items[index])
    }
}
