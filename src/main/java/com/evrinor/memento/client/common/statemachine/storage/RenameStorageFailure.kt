/*
 * Pairs a storage key with an operation id as a serializable ManageStorageAction.
 */
package com.evrinor.memento.client.common.statemachine.storage

import kotlinx.serialization.Serializable

@Serializable
data class RenameStorageFailure(val storageKey: String,
                                val operationId: UInt
) : ManageStorageAction()
