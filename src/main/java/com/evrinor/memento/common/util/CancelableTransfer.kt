package com.evrinor.memento.common.util

/**
 * A transfer its reader or writer can stop.
 */
interface CancelableTransfer {
    fun cancelTransfer()
}
