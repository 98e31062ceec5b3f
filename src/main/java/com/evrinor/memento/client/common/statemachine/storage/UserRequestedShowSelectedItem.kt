/*
 * Serializable storage action that holds one MementoFileItem, named as a search result; like the
 * metadata action, it has no storage id field.
 */
package com.evrinor.memento.client.common.statemachine.storage

import com.evrinor.memento.common.model.files.MementoFileItem
import kotlinx.serialization.Serializable

@Serializable
data class UserRequestedShowSelectedItem(
    val searchResultToShow: MementoFileItem
) : FileStorageAction()
