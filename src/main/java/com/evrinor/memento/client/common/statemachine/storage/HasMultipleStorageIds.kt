/*
 * Lets a type expose several storage ids, held as a set without duplicates.
 */
package com.evrinor.memento.client.common.statemachine.storage

interface HasMultipleStorageIds {
    val storageIds: Set<String>
}
