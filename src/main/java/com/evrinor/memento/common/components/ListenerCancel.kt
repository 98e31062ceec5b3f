package com.evrinor.memento.common.components

/**
 * Stops the listener it was handed out for.
 */
fun interface ListenerCancel {
    fun cancel()
}
