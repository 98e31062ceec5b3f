/*
 * Serializable chain of messages and causes, rebuilt recursively into plain Throwable instances.
 */
package com.evrinor.utils.serialization

import kotlinx.serialization.Serializable

@Serializable
public data class ThrowableTransfer(val message: String?, val cause: ThrowableTransfer?) {
    fun toThrowable(): Throwable {
        return Throwable(this.message, this.cause?.toThrowable())
    }

}
