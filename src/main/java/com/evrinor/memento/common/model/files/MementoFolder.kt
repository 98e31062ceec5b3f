/*
 * A serializable folder node whose operations all hand off to an attached StorageController, plus
 * two helpers that walk a folder tree. The controller is transient, so it is not serialized and
 * must be set before any operation runs; each method force-unwraps it first. loadAllChildren
 * fetches the whole subtree through repeated listFileItems calls. printFileTree only reads the
 * children lists already stored in the objects and makes no calls.
 */
package com.evrinor.memento.common.model.files

import com.evrinor.memento.common.components.AccountCommunicatorExceptions
import com.evrinor.memento.common.components.BytesTransferredAndHash
import com.evrinor.memento.common.components.SnapshotOfUploadState
import com.evrinor.memento.common.components.SourceBytesTransferredAndControl
import com.evrinor.memento.common.components.StorageController
import com.evrinor.memento.common.components.UploadControl
import com.evrinor.memento.common.components.VolatileUploadState
import com.evrinor.memento.common.model.FileHashAndAlgorithm
import com.evrinor.memento.common.util.OkioSimpleSource
import com.evrinor.utils.logging.times
import java.nio.file.Path
import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

/**
 * children is a stored snapshot that only printFileTree reads; listFileItems and loadAllChildren
 * fetch fresh listings and never fill this field.
 */
@Serializable
data class MementoFolder(
    override val storageControllerId: String,
    @Transient
    override var storageController: StorageController? = null,
    override val name: String,
    override val location: MementoFileLocation,
    override val parent: MementoFolder? = null,
    override val owner: MementoFileOwner? = null,
    override val isShared: Boolean = false,
    override val lastTouched: Instant? = null,
    override val isHidden: Boolean = false,
    val children: List<MementoFileItem>? = null,
) : MementoFileItem() {

    /**
     * List files in this folder, returns either [MementoFile] or [MementoFolder]
     */
    suspend fun listFileItems() : List<MementoFileItem> {
        // The !! throws NullPointerException when no controller is attached, for example right
        // after deserialization; every method below does the same.
        val storageController = this.storageController!!
        return storageController.listFiles(this)
    }

    /**
     * Get child folder with given name
     */
    suspend fun getFolder(name: String) : MementoFolder {
        val storageController = this.storageController!!
        return storageController.getFolder(this, name)
    }

    /**
     * The file goes into the given parent rather than into this folder; this instance only
     * supplies the controller.
     */
    suspend fun uploadFile(
        parent: MementoFolder,
        name: String,
        fileSize: ULong,
        okioSimpleSource: OkioSimpleSource,
        overwrite: Boolean = false,
        expectedSourceHashAndAlgorithm: FileHashAndAlgorithm? = null,
        snapshotOfUploadState: SnapshotOfUploadState? = null,
        uploadState: VolatileUploadState
    ) {
        val storageController = this.storageController!!
        storageController.uploadFile(parent, name, fileSize, okioSimpleSource, overwrite, expectedSourceHashAndAlgorithm, snapshotOfUploadState, uploadState)
    }
    /**
     * This overload uploads into this folder and returns the resulting MementoFile. It passes
     * overwrite before uploadState, the reverse of its own parameter order.
     */
    @Throws(AccountCommunicatorExceptions.CannotOverwriteException::class)
    suspend fun uploadFile(
        name: String,
        source: SourceBytesTransferredAndControl,
        fileSize: ULong,
        uploadState: BytesTransferredAndHash,
        overwrite: Boolean = false,
        expectedSourceHashAndAlgorithm: FileHashAndAlgorithm? = null,
        uploadControl: UploadControl,
        registerForResumeLambda: suspend () -> Unit,
        progress: suspend (ULong) -> Unit
    ): MementoFile {
        val storageController = this.storageController!!
        return storageController.uploadFile(
            this, name, source, fileSize, overwrite, uploadState, expectedSourceHashAndAlgorithm, uploadControl, registerForResumeLambda, progress)
    }

    /**
     * The controller takes the name first and the folder second, the reverse of getFolder and
     * getFile.
     */
    suspend fun createFolder(name: String): MementoFolder {
        val storageController = this.storageController!!
        return storageController.createFolder(name, this)
    }

    /**
     * The annotation only declares the exception for Java callers; any throw comes from the
     * controller.
     */
    @Throws(AccountCommunicatorExceptions.FileItemDoesNotExistException::class)
    suspend fun getFile(name: String): MementoFile {
        val storageController = this.storageController!!
        return storageController.getFile(this, name)
    }



    /**
     * This data class is immutable, so the renamed item is the returned object while this instance
     * keeps the old name.
     */
    override suspend fun rename(newName: String): MementoFileItem {
        val storageController = this.storageController!!
        return storageController.rename(this, newName)
    }

    override suspend fun delete(permanentDelete: Boolean) {
        val storageController = this.storageController!!
        storageController.delete(this, permanentDelete)
    }

    override suspend fun move(
        destination: MementoFolder,
        newName: String?,
        overwrite: Boolean,
        modificationsToApply: Set<ModifyDuringTransfer>,
        progress: suspend (ULong) -> Unit
    ): MementoFileItem {
        val storageController = this.storageController!!
        return storageController.moveFileItem(this, destination, newName, overwrite, modificationsToApply,progress)
    }

    /**
     * Same as move apart from the controller method called; progress is forwarded unchanged.
     */
    override suspend fun copy(
        destination: MementoFolder,
        newName: String?,
        overwrite: Boolean,
        modificationsToApply: Set<ModifyDuringTransfer>,
        progress: suspend (ULong) -> Unit
    ): MementoFileItem {
        val storageController = this.storageController!!
        return storageController.copyFileItem(this, destination, newName, overwrite, modificationsToApply, progress)
    }


    /**
     * Runs a breadth-first walk: addFirst on an empty deque, then removeFirst with addAll
     * appending, gives FIFO order. Each folder costs one listFileItems call. For a root holding
     * folders A and B, where A holds C, the listing order is root, A, B, C, which makes four
     * calls. Items that are neither MementoFile nor MementoFolder are dropped.
     */
    suspend fun loadAllChildren() : MementoFolderWithFullSubtree {

        val root = MementoFolderWithFullSubtree(this, mutableListOf())
        val queue = ArrayDeque<MementoFolderWithFullSubtree>()
        queue.addFirst(root)
        while (!queue.isEmpty()) {
            val currentItem = queue.removeFirst()
            val children = currentItem.mementoFolder.listFileItems()
            currentItem.fileChildren = children.filterIsInstance<MementoFile>().toMutableList()
            currentItem.folderChildren = children.filterIsInstance<MementoFolder>().map {
                MementoFolderWithFullSubtree(it)
            }.toMutableList()
            // The queued wrappers are the same objects held in folderChildren, so filling them in
            // on later iterations builds the tree reachable from root.
            queue.addAll(currentItem.folderChildren)
        }

        return root
    }

    fun printFileTree(): String {
        val stringBuilder = StringBuilder()
        val root: Pair<Int, MementoFolder> = Pair(0, this)
        val finalList = mutableListOf<Path>()
        val queue = ArrayDeque<Pair<Int, MementoFolder>>()
        queue.add(root)
        while (!queue.isEmpty()) {
            // removeLast makes this a depth-first walk. Each folder's files print right after its
            // own line and before any of its subfolders.
            val currentItem = queue.removeLast()
            // currentItem.first is the depth and sets how many times the prefix is repeated.
            stringBuilder.append("${"│".times(currentItem.first)}├-> ${currentItem.second.name} \n")
            currentItem.second.children?.filterIsInstance<MementoFile>()?.forEach {
                stringBuilder.append("${"│".times(currentItem.first)}├-──> ${it.name} \n")
            }

            // A null children list adds nothing, so a folder whose children were never stored
            // prints only its own name.
            val folderChildren = currentItem.second.children?.filterIsInstance<MementoFolder>()?.map {
                Pair(currentItem.first + 1, it)
            }?.sortedBy {
                it.second.name
            }?.reversed() //Reversed so that it returns proper order.
            queue.addAll(folderChildren ?: emptyList())
        }
        return stringBuilder.toString()
    }

}
