/*
 * Adapts a per-item content type function into an index-based lookup over a list.
 */
package com.evrinor.memento.client.common.ui

class ItemsContentTypeLambda(val contentType: (Any?) -> Any?, val items: List<Any?>) : Function1<Int, Any?> {
    override operator fun invoke(index: Int): Any? = contentType(items[index])
}
