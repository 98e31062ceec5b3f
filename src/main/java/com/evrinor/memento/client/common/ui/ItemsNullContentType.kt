/*
 * Content type function that ignores its item and always yields null.
 */
package com.evrinor.memento.client.common.ui

object ItemsNullContentType :
    Function1<Any?, Nothing?> {
    override operator fun invoke(item: Any?): Nothing? = null
}
