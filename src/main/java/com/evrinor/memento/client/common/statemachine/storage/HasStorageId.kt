/*
 * Lets a type expose one storage id; GettingStorageInfoSuccess fills it from its constructor.
 */
package com.evrinor.memento.client.common.statemachine.storage

interface HasStorageId {
    val storageId: String
}
