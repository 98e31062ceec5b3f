/*
 * Serializable stateless singleton action stating that the connection is not metered.
 */
package com.evrinor.memento.client.common.statemachine.storage

import kotlinx.serialization.Serializable

@Serializable
data object ConnectionIsNotMetered : FileStorageAction()
