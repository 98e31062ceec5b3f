/*
 * A serializable, field-less action object that extends the file storage action type.
 */
package com.evrinor.memento.client.common.statemachine.storage

import kotlinx.serialization.Serializable

@Serializable
data object UserRequestedClearSearchFilters : FileStorageAction()
