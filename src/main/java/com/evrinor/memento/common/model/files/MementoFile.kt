/*
 * Holds a file's description and hands each operation on it (rename, delete, move and copy) to its
 * storage controller, passing itself. The controller is @Transient, so a deserialized file keeps
 * only storageControllerId and has a null controller. Until a caller sets it again, every
 * operation fails with a NullPointerException from the !!. Data-class equality and copy() include
 * the controller, because it is a constructor property.
 */
package com.evrinor.memento.common.model.files

import com.evrinor.memento.common.components.StorageController
import com.evrinor.memento.common.model.FileHashAndAlgorithm
import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

/**
 * A file on a storage. fileHashAndAlgorithm is the content hash the storage reports, with the
 * algorithm that computes it, or null where the storage reports none.
 */
@Serializable
data class MementoFile(
    override val storageControllerId: String,
    @Transient
    override var storageController: StorageController? = null,
    override val name: String,
    val size: ULong,
    val fileHashAndAlgorithm: FileHashAndAlgorithm? = null,
    override val location: MementoFileLocation,
    override val parent: MementoFolder? = null,
    override val owner: MementoFileOwner? = null,
    override val isShared: Boolean = false,
    override val lastTouched: Instant? = null,
    override val isHidden: Boolean = false,
) : MementoFileItem() {

    /**
     * Returns the controller's item rather than changing this one, because every property except
     * the controller is a val.
     */
    override suspend fun rename(newName: String): MementoFileItem {
        return storageController!!.rename(this, newName)
    }

    override suspend fun delete(permanentDelete: Boolean) {
        storageController!!.delete(this, permanentDelete)
    }

    /**
     * newName, overwrite, modificationsToApply and progress pass to the controller unchanged.
     * progress is given byte counts as ULong.
     */
    override suspend fun move(
        destination: MementoFolder,
        newName: String?,
        overwrite: Boolean,
        modificationsToApply: Set<ModifyDuringTransfer>,
        progress: suspend (ULong) -> Unit
    ): MementoFileItem {
        return storageController!!.moveFileItem(this, destination, newName, overwrite, modificationsToApply, progress)
    }

    override suspend fun copy(
        destination: MementoFolder,
        newName: String?,
        overwrite: Boolean,
        modificationsToApply: Set<ModifyDuringTransfer>,
        progress: suspend (ULong) -> Unit
    ): MementoFileItem {
        return storageController!!.copyFileItem(this, destination, newName, overwrite, modificationsToApply, progress)
    }
}
