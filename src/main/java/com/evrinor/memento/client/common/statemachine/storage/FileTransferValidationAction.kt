/*
 * Declares an empty sealed, serializable subtype of StorageAction.
 */
package com.evrinor.memento.client.common.statemachine.storage

import kotlinx.serialization.Serializable

/**
 * Being sealed, its direct subclasses must share this package and module.
 */
@Serializable
sealed class FileTransferValidationAction: StorageAction() {
}
