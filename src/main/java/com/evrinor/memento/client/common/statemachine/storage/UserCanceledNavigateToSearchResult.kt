/*
 * Payload-free serializable FileStorageAction; as a data object, only one instance exists.
 */
package com.evrinor.memento.client.common.statemachine.storage

import kotlinx.serialization.Serializable

@Serializable
data object UserCanceledNavigateToSearchResult : FileStorageAction()
