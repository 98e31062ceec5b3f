/*
 * Serializable action that asks for a storage's info, naming the storage by its id.
 */
package com.evrinor.memento.client.common.statemachine.storage

import kotlinx.serialization.Serializable

@Serializable
data class GetStorageInfo(override val storageId: String): FileStorageAction(), HasStorageId
