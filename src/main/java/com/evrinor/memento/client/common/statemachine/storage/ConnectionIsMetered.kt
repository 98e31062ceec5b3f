/*
 * Serializable stateless singleton action stating that the connection is metered.
 */
package com.evrinor.memento.client.common.statemachine.storage

import kotlinx.serialization.Serializable

@Serializable
data object ConnectionIsMetered : FileStorageAction()
