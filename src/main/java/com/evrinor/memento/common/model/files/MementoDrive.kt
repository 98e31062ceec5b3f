/*
 * Serializable drive record pairing a name and id with the StorageController, which resolves the
 * drive's root folder when asked.
 */
package com.evrinor.memento.common.model.files

import com.evrinor.memento.common.components.StorageController
import kotlinx.serialization.Serializable

@Serializable
data class MementoDrive(
    val storageController: StorageController,
    val driveName: String,
    val driveId: String
) {
    suspend fun getRootFolder(): MementoFolder? {
        return storageController.getRootFolder(this)
    }
}
