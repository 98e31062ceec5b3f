package com.evrinor.memento.common.util

import kotlinx.coroutines.CoroutineScope

/**
 * Runs its work in a scope of its own.
 */
interface HasCoroutineScope {
    val coroutineScope: CoroutineScope
}
