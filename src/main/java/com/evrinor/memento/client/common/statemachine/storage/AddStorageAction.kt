/*
 * Serializable sealed base for storage actions; its subclasses must live in this package and
 * module.
 */
package com.evrinor.memento.client.common.statemachine.storage

import kotlinx.serialization.Serializable

@Serializable
sealed class AddStorageAction() : StorageAction()
