/*
 * Declares the serializable sealed base type for storage actions.
 */
package com.evrinor.memento.client.common.statemachine.storage

import com.evrinor.common.statemachine.Action
import kotlinx.serialization.Serializable

/**
 * Subclasses must stay in this package and module.
 */
@Serializable
sealed class StorageAction: Action()
