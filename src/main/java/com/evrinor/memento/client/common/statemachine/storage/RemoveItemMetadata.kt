/*
 * Serializable FileStorageAction singleton with no fields; as a data object, toString yields its
 * name.
 */
package com.evrinor.memento.client.common.statemachine.storage

import kotlinx.serialization.Serializable

@Serializable
data object RemoveItemMetadata : FileStorageAction()
