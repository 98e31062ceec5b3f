/*
 * Declares the contract that each storage backend offers the rest of the app: browsing drives and
 * folders, watching folders for changes, moving file bytes in both directions, and copying,
 * moving, renaming and deleting items. Every method is a suspend function, so callers must invoke
 * them from a coroutine. Folders returned by the root, listing and create methods are the handles
 * passed back into the get, upload and transfer methods. Uploads and downloads each come in two
 * forms: one built on SourceBytesTransferredAndControl with progress callbacks, the other
 * streaming through Okio source or sink wrappers.
 */
package com.evrinor.memento.common.components

import com.evrinor.memento.common.components.file_validation.FileOperationProblem
import com.evrinor.memento.common.model.FileHashAndAlgorithm
import com.evrinor.memento.common.model.SourceAndCalculatedHashesNotMatchingException
import com.evrinor.memento.common.model.files.FileItemMetadata
import com.evrinor.memento.common.model.files.FileTransferStep
import com.evrinor.memento.common.model.files.MementoDrive
import com.evrinor.memento.common.model.files.MementoFile
import com.evrinor.memento.common.model.files.MementoFileItem
import com.evrinor.memento.common.model.files.MementoFolder
import com.evrinor.memento.common.model.files.MementoFolderWithFullSubtree
import com.evrinor.memento.common.model.files.MementoSearchResult
import com.evrinor.memento.common.model.files.MementoSharedRoot
import com.evrinor.memento.common.model.files.MementoStorageInformation
import com.evrinor.memento.common.model.files.ModifyDuringTransfer
import com.evrinor.memento.common.util.OkioSimpleSink
import com.evrinor.memento.common.util.OkioSimpleSource
import java.io.IOException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow

/**
 * Because the interface is sealed, its implementations must be declared in the same module and
 * package, so outside code cannot add new backends.
 */
sealed interface StorageController {
    suspend fun getStorageInfo(): MementoStorageInformation
    suspend fun getDriveList(): List<MementoDrive>
    suspend fun getPersonalRootFolder(): MementoFolder
    suspend fun getRootFolder(mementoDrive: MementoDrive): MementoFolder
    suspend fun getSharedRootFolder(): MementoSharedRoot
    suspend fun listFiles(folder: MementoFolder): List<MementoFileItem>
    /**
     * The onChange callback is a suspend lambda, so an implementation can call it from its own
     * coroutines and await its completion.
     */
    suspend fun watchFolderForChanges(folder: MementoFolder, onChange: suspend () -> Unit)
    suspend fun stopWatchingFolderForChanges(folder: MementoFolder)
    @Throws(AccountCommunicatorExceptions.CannotOverwriteException::class)
    suspend fun uploadFile(
        parent: MementoFolder,
        name: String,
        source: SourceBytesTransferredAndControl,
        fileSize: ULong,
        overwrite: Boolean = false,
        uploadState: BytesTransferredAndHash,
        expectedSourceHashAndAlgorithm: FileHashAndAlgorithm? = null,
        uploadControl: UploadControl,
        registerForResumeLambda: suspend () -> Unit,
        progress: suspend (ULong) -> Unit = {},
    ): MementoFile
    suspend fun createFolder(name: String, parentFolder: MementoFolder): MementoFolder
    /**
     * This declares FileItemDoesNotExistException as the documented outcome when fileName cannot
     * be resolved under parentFolder.
     */
    @Throws(AccountCommunicatorExceptions.FileItemDoesNotExistException::class)
    suspend fun getFile(parentFolder: MementoFolder, fileName: String): MementoFile
    /**
     * This reads starting at startByte. The progress callback receives a FileTransferStep along
     * with a ULong and defaults to a no-op.
     */
    @Throws(IOException::class)
    suspend fun getFileData(file: MementoFile, startByte: ULong, progress: (FileTransferStep, ULong) -> Unit = { _, _ -> }): SourceBytesTransferredAndControl
    suspend fun getFolder(parentFolder: MementoFolder, folderName: String): MementoFolder
    /**
     * This declares a hash-mismatch exception alongside IOException. The expected hash defaults to
     * null, and unlike uploadFile, its progress callback is not suspending.
     */
    @Throws(SourceAndCalculatedHashesNotMatchingException::class, IOException::class)
    suspend fun updateFile(file: MementoFile, newData: SourceBytesTransferredAndControl, newFileSize: ULong, expectedSourceHashAndAlgorithm: FileHashAndAlgorithm? = null, uploadControl: UploadControl, progress: (ULong) -> Unit): MementoFile
    val storageId: String

    /**
     * Delete file || folder
     */
    suspend fun delete(fileItem: MementoFileItem, permanentDelete: Boolean = false)

    /**
     * Copy file || folder to target folder
     */
    suspend fun copyFileItem(
        sourceFileItem: MementoFileItem,
        destinationFolder: MementoFolder,
        newName: String?,
        overwrite: Boolean,
        modificationsToApply: Set<ModifyDuringTransfer> = emptySet(),
        progress: suspend (ULong) -> Unit
    ): MementoFileItem

    /**
     * Move file to target
     */
    suspend fun moveFileItem(
        sourceFileItem: MementoFileItem,
        destinationFolder: MementoFolder,
        newName: String? = null,
        overwrite: Boolean = false,
        modificationsToApply: Set<ModifyDuringTransfer> = emptySet(),
        progress: suspend (ULong) -> Unit = {},
    ): MementoFileItem


    /**
     * Rename item
     */
    suspend fun rename(fileItem: MementoFileItem, newName: String): MementoFileItem


    /**
     * Rather than throwing, this reports issues as a list of FileOperationProblem values. isCopy
     * tells the check whether the items are being copied.
     */
    suspend fun checkIfTransferIsPossible(
        sourceSet: Set<MementoFileItem>,
        targetFolder: MementoFolder,
        isCopy: Boolean
    ): List<FileOperationProblem>

    /**
     * This returns Unit, so any rejection can only reach the caller as an exception. source is
     * nullable, allowing a create with no existing item.
     */
    suspend fun checkIfCreateOrRenameIsPossible(
        name: String,
        parent: MementoFileItem,
        source: MementoFileItem?
    )

    suspend fun loadFullSubtree(source: MementoFolder): MementoFolderWithFullSubtree

    /**
     * The results arrive as a Flow of MementoSearchResult rather than a list. startingPath
     * defaults to null.
     */
    suspend fun search(
        startingPath: String? = null,
        query: String,
    ): Flow<MementoSearchResult>

    /**
     * Upload from an Okio source, with an optional snapshot of an earlier upload state
     */
    suspend fun uploadFile(
        parent: MementoFolder,
        name: String,
        fileSize: ULong,
        okioSource: OkioSimpleSource,
        overwrite: Boolean = false,
        expectedSourceHashAndAlgorithm: FileHashAndAlgorithm? = null,
        snapshotOfUploadState: SnapshotOfUploadState?,
        volatileUploadState: VolatileUploadState,
    )

    /**
     * Unlike the other getFileData overload, this returns nothing: data is written into the given
     * Okio sink, and the caller's CoroutineScope is passed in.
     */
    suspend fun getFileData(file: MementoFile, startByte: ULong, parentCoroutine: CoroutineScope, okioSink: OkioSimpleSink)
    suspend fun getItemMetadata(item: MementoFileItem): FileItemMetadata
}
