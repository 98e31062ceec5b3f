/*
 * Records a user's request to copy or move a folder and exposes both folders' storage controller
 * ids as its two storage ids.
 */
package com.evrinor.memento.client.common.statemachine.storage

import com.evrinor.memento.common.model.files.MementoFolder
import com.evrinor.memento.common.model.files.ModifyDuringTransfer
import kotlinx.serialization.Serializable

/**
 * Both metered flags default to false, so leaving them out sets neither flag.
 */
@Serializable
data class UserRequestedCopyOrMoveFolder(
    val sourceFolder: MementoFolder,
    val destinationFolder: MementoFolder,
    val modificationDuringTransfer: Set<ModifyDuringTransfer>,
    val isMove: Boolean,
    val meteredAlwaysDenied: Boolean = false,
    val meteredAlwaysPermitted: Boolean = false
): FileTransferAction(), HasStorageId, HasSecondStorageId {
    /**
     * Comes from the source folder, while the second id comes from the destination, so the two are
     * equal when both folders share one controller.
     */
    override val storageId: String = sourceFolder.storageControllerId
    override val secondStorageId: String = destinationFolder.storageControllerId
}
