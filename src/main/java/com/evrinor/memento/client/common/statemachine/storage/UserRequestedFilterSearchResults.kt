/*
 * Serializable storage action that carries the search filters the user chose for results.
 */
package com.evrinor.memento.client.common.statemachine.storage

import kotlinx.serialization.Serializable

@Serializable
data class UserRequestedFilterSearchResults(val filters: MementoSearchFilters) : FileStorageAction()
