/*
 * Lets a type expose one additional storage id, named secondStorageId, as a string.
 */
package com.evrinor.memento.client.common.statemachine.storage

interface HasSecondStorageId {
    val secondStorageId: String
}
