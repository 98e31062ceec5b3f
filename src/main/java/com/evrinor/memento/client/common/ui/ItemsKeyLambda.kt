/*
 * Maps a list index to the key computed for the item at that index.
 */
package com.evrinor.memento.client.common.ui

class ItemsKeyLambda(private val key: (Any?) -> Any, private val items: List<Any?>) :
    Function1<Int, Any> {
    override operator fun invoke(index: Int): Any = key.invoke(items[index])
}
