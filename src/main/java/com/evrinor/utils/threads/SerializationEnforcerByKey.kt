/*
 * Runs blocks one at a time per key by chaining mutexes: each caller stores its own locked mutex
 * under the key, waits on the previous one, and unlocks its own when finished, with a shared mutex
 * guarding the map.
 */
package com.evrinor.utils.threads

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Can be used to serialize access to resources
 */
class SerializationEnforcerByKey<KEY>  {
    val modificationAccessMutex = Mutex()

    val keyMutexMap : MutableMap<KEY, Mutex> = mutableMapOf()


    suspend fun <RETURN> mutualExclusionByKey(key: KEY, block: suspend () -> RETURN) : RETURN {
        // Starts locked so the next caller for this key waits until this block ends.
        val ourMutex  = Mutex(locked = true)

        try {
            val previousMutex = modificationAccessMutex.withLock {
                val existingMutex = keyMutexMap[key]
                println("Previous mutex was $existingMutex")
               keyMutexMap[key] = ourMutex
                existingMutex
            }
            // Wait until the previous holder of this key releases its mutex
            previousMutex?.lock()
            return block()
        } finally {
            modificationAccessMutex.withLock {
                // Removes the entry only if no newer caller has replaced it.
                if (keyMutexMap[key] == ourMutex) {
                    keyMutexMap.remove(key)
                }
                ourMutex.unlock()
            }
        }

    }

}
