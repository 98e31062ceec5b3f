/*
 * Add-storage action reporting a local storage added under an operation id; unlike its siblings,
 * it has no @Serializable annotation.
 */
package com.evrinor.memento.client.common.statemachine.storage

data class LocalStorageAdded(
    val operationId: UInt,
    val storageId: String,
): AddStorageAction()
