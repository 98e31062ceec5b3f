/*
 * A serializable action with no fields, in the file storage action hierarchy.
 */
package com.evrinor.memento.client.common.statemachine.storage

import kotlinx.serialization.Serializable

@Serializable
data object UserRequestedClearSearch : FileStorageAction()
