package com.evrinor.memento.common.util

import kotlinx.coroutines.sync.Mutex

/**
 * Guards its state with one mutex.
 */
interface HasThreadSynchronization {
    val mutex: Mutex
}
