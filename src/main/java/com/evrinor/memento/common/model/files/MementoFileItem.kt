/*
 * Sealed base for the file and folder items that a storage controller keeps, with each subclass
 * supplying its own rename, delete, move and copy. Identity rests on location alone, so equals and
 * hashCode agree on it. Readable paths come from walking the parent chain or from reading the
 * provider's location. describe and toString pass their output through confidential().
 */
package com.evrinor.memento.common.model.files

import com.evrinor.common.deployment.confidential
import com.evrinor.memento.common.components.StorageController
import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

@Serializable
sealed class MementoFileItem {

    abstract val storageControllerId: String

    abstract val storageController: StorageController?

    abstract val name: String

    abstract val location: MementoFileLocation

    /**
     * Each item links up to its parent, and the path methods follow these links until they reach
     * null.
     */
    abstract val parent: MementoFolder?

    abstract val owner: MementoFileOwner?

    abstract val isShared: Boolean


    abstract val lastTouched: Instant?
    abstract val isHidden: Boolean


    /**
     * Two items are equal when their locations are equal.
     */
    final override fun equals(other: Any?): Boolean {
        // Only location is compared, so two items at the same location are equal even when they
        // differ in name or one is a file and the other a folder.
        return (other is MementoFileItem && this.location == other.location)
    }

    final override fun hashCode(): Int {
        // Hashes location only, which matches equals so items behave correctly in hash sets and
        // maps.
        return this.location.hashCode()
    }

    abstract suspend fun rename(newName: String): MementoFileItem?

    abstract suspend fun delete(permanentDelete: Boolean)

    /**
     * Unlike copy, move defaults its progress callback to a no-op.
     */
    abstract suspend fun move(
        destination: MementoFolder,
        newName: String? = null,
        overwrite: Boolean = false,
        modificationsToApply: Set<ModifyDuringTransfer> = emptySet(),
        progress: suspend (bytesTransferred: ULong) -> Unit = { }
    ): MementoFileItem?


    abstract suspend fun copy(
        destination: MementoFolder,
        newName: String? = null,
        overwrite: Boolean = false,
        modificationsToApply: Set<ModifyDuringTransfer> = emptySet(),
        progress: suspend (bytesTransferred: ULong) -> Unit
    ): MementoFileItem?

    fun describe(): String {
        val stringBuilder = StringBuilder()
        stringBuilder
            .append(storageControllerId)
        when (this) {
            is MementoFile -> stringBuilder.append(" File: ")
            is MementoFolder -> stringBuilder.append(" Folder: ")
        }
        stringBuilder.append(getDescriptivePathString())
        // For example: controller id, then " File: ", then the path; for Google Drive that path
        // holds only the parent names.
        return stringBuilder.toString().confidential()
    }

    /**
     * @return List of [MementoFolder] hierarchy, with the top-most folder first and the direct parent last
     *
     * eg. /folder1/folder2/filename will return folder1, folder2
     * for an item without a parent return empty list
     */
    fun mementoPathFromParentFolder(): List<MementoFolder> {
        val pathList = mutableListOf<MementoFolder>()
        var currentParent = this.parent
        while (currentParent != null) {
            pathList.add(currentParent)
            currentParent = currentParent.parent
        }
        // Parents are gathered nearest first, so reversing puts the top folder first; parents
        // folder2 then folder1 become [folder1, folder2].
        pathList.reverse()
        return pathList
    }

    /**
     * Readable path of this item. For Google Drive it is built from the parent folder names,
     * each prefixed with a slash, ie. /folder1/folder2
     */
    fun getDescriptivePathString(): String {
        // The explicit casts below are needed because location is an abstract property, which
        // Kotlin cannot smart-cast.
        return when (location) {
            is GoogleDriveFileLocation -> {
                val pathStringBuilder = StringBuilder()
                var currentParent: MementoFolder? = parent
                while (currentParent != null) {
                    // Prepending builds the path from the top down: parent folder2 gives
                    // "/folder2", then folder1 gives "/folder1/folder2". An item with no parent
                    // yields an empty string, and the item's own name is never added.
                    pathStringBuilder.insert(0, "/" + currentParent.name)
                    currentParent = currentParent.parent
                }
                pathStringBuilder.toString()
            }

            is DropboxFileLocation -> {
                (location as DropboxFileLocation).path
            }

            is LocalDriveFileLocation -> {
                (location as LocalDriveFileLocation).path
            }

            is FakeMementoFileLocation -> {
                (location as FakeMementoFileLocation).filePath
            }

            is OneDriveFileLocation -> {
                (location as OneDriveFileLocation).path.substringAfter(":")
            }

            is AndroidDriveFileLocation -> {
                (location as AndroidDriveFileLocation).path
            }
        }
    }

    override fun toString(): String {
        val type = when (this) {
            is MementoFile -> "MementoFile"
            is MementoFolder -> "MementoFolder"
        }
        return "$type name: ${name.confidential()} location: ${location.toString().confidential()}"
    }

}
