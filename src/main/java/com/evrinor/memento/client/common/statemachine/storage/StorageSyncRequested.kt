/*
 * Serializable state-machine action that requests a storage sync and carries a reason string.
 */
package com.evrinor.memento.client.common.statemachine.storage

import com.evrinor.common.statemachine.Action
import kotlinx.serialization.Serializable

@Serializable
data class StorageSyncRequested(val reason: String) : Action()
