/*
 * A serializable transfer action pairing a source file with a destination folder, plus flags for
 * overwrite, a replacement name, copy versus move, and metered-network choices.
 */
package com.evrinor.memento.client.common.statemachine.storage

import com.evrinor.memento.common.model.files.MementoFile
import com.evrinor.memento.common.model.files.MementoFolder
import kotlinx.serialization.Serializable

@Serializable
data class UserRequestedCopyOrMoveFile(
    val sourceFile: MementoFile,
    val destinationFolder: MementoFolder,
    val overwrite: Boolean = false,
    val overrideName: String? = null,
    val isMove: Boolean,
    val meteredAlwaysDenied: Boolean = false,
    val meteredAlwaysPermitted: Boolean = false,
) : FileTransferAction(), HasStorageId, HasSecondStorageId {
    /**
     * Taken from the source file's storage controller id when the action is built.
     */
    override val storageId: String = sourceFile.storageControllerId

    /**
     * Taken from the destination folder, so it can differ from storageId when the transfer crosses
     * storages.
     */
    override val secondStorageId: String = destinationFolder.storageControllerId
}
