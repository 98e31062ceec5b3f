/*
 * Sealed, serializable StorageAction branch for file storage; subclasses must share this package.
 */
package com.evrinor.memento.client.common.statemachine.storage

import kotlinx.serialization.Serializable

@Serializable
sealed class FileStorageAction : StorageAction()
