/*
 * Serializable action carrying the information fetched for one storage, tagged with its operation
 * id and the storage id it satisfies through HasStorageId.
 */
package com.evrinor.memento.client.common.statemachine.storage

import com.evrinor.memento.common.model.files.MementoStorageInformation
import kotlinx.serialization.Serializable

@Serializable
data class GettingStorageInfoSuccess(
    val operationId: UInt,
    override val storageId: String,
    val storageInfo: MementoStorageInformation,
) : FileStorageAction(), HasStorageId
