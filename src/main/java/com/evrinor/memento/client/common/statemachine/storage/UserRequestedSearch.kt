/*
 * Action that carries a search term and filters, plus a coroutine scope.
 */
package com.evrinor.memento.client.common.statemachine.storage

import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.Polymorphic
import kotlinx.serialization.Serializable

@Serializable
data class UserRequestedSearch(
    val searchTerm: String,
    val filters: MementoSearchFilters,
    @Polymorphic
    val coroutineScope: CoroutineScope
): FileStorageAction()
