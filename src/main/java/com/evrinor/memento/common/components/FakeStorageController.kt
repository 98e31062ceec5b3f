/*
 * Keeps an in-memory tree of FakeFolder and FakeFile nodes under one root and answers the
 * RemoteStorageController calls from it, with every item reported as living on a single drive.
 * Outgoing MementoFolder and MementoFile objects are built fresh from nodes. Their location is the
 * node's slash-joined path plus its copyId. Incoming ones are mapped back by walking their parent
 * chain of names down from root, so a node is found by its name path rather than by identity.
 * Upload, create, copy, rename and delete change the parents' child lists in place. The plain
 * variants first reject a name already present, while the WithCopies variants skip that check and
 * let same-named siblings pile up. Most name lookups need exactly one match, so zero or several
 * both end in FileItemDoesNotExistException.
 */
package com.evrinor.memento.common.components

import com.evrinor.memento.common.components.AccountCommunicatorExceptions.FileItemAlreadyExistsException
import com.evrinor.memento.common.components.AccountCommunicatorExceptions.FileItemDoesNotExistException
import com.evrinor.memento.common.components.AccountCommunicatorExceptions.FolderIsRootException
import com.evrinor.memento.common.components.file_validation.DefaultCheckers
import com.evrinor.memento.common.components.file_validation.FileNameProblemException
import com.evrinor.memento.common.components.file_validation.FileOperationProblem
import com.evrinor.memento.common.components.file_validation.NameRuleChecker
import com.evrinor.memento.common.model.FakeStorageHashAlgorithmFactory
import com.evrinor.memento.common.model.FileHashAndAlgorithm
import com.evrinor.memento.common.model.MementoFileHash
import com.evrinor.memento.common.model.files.FakeMementoFileLocation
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
import com.evrinor.memento.common.usecase.remote_storage.SupportedStorageProviderType
import com.evrinor.memento.common.util.OkioSimpleSink
import com.evrinor.memento.common.util.OkioSimpleSource
import com.evrinor.memento.common.util.OkioTransferChannel
import com.evrinor.memento.common.util.OkioTransferSource
import com.evrinor.utils.conversion.encodeToUByteArray
import com.evrinor.utils.logging.LoggerFactory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.datetime.Clock

/**
 * This implementation always acts as if all files are on the same drive
 */
class FakeStorageController(override val storageId: String, private val ruleChecker : NameRuleChecker = DropboxRemoteStorageController.NamingRules.nameRuleChecker): RemoteStorageController {
    /**
     * Node of the in-memory tree. Being sealed, its only implementations are FakeFolder and
     * FakeFile, which lets the when expressions below cover both.
     */
    sealed interface FakeFileItem {
        val name : String
        val parent : FakeFolder?

        fun pathString() : String {
            // Collects the node and each ancestor up to the parentless top, then reverses them and
            // gives every name a leading slash: a file a.txt in folder docs under root yields
            // /root/docs/a.txt.
            var parentList = listOf<FakeFileItem>(this)
            var temp = parent
            while(temp != null) {
                parentList = parentList + temp
                temp = temp.parent
            }
            return parentList.asReversed().joinToString("") { "/${it.name}" }
        }
    }

    /**
     * Folder node whose fileList is changed in place by the controller. name and parent are vals,
     * so a renamed folder cannot be relabelled and its subtree has to be rebuilt instead (see
     * rebuildFolder). copyId defaults to 0 and ends up in the folder's location.
     */
    data class FakeFolder(override val name : String, val fileList : MutableList<FakeFileItem>, override val parent : FakeFolder?, val copyId: UInt = UInt.MIN_VALUE) : FakeFileItem {
        /**
         * Casts the controller to FakeStorageController, so any other implementation throws
         * ClassCastException. It then converts the parent recursively, so every call builds a
         * fresh MementoFolder for each ancestor up to root, each stamped with the current time.
         */
        fun toFolder(storageController: StorageController) : MementoFolder {
            storageController as FakeStorageController
            return MementoFolder(
                storageController.storageId,
                storageController,
                name,
                FakeMementoFileLocation(pathString(), storageController.storageId, copyId),
                parent?.toFolder(storageController),
                null,
                false,
                Clock.System.now(),
                false
            )
        }

        /**
         * Prints only the names of parent and children, where the default data-class output would
         * nest the parent and child objects, which refer back to this folder.
         */
        override fun toString(): String {
            val children = fileList.joinToString { it.name }
            return "name : $name parent: ${parent?.name ?: "root"}  children : ${children}"
        }
    }
    /**
     * File node. data is a var so updateFile can swap in new bytes, while name and parent are
     * fixed, so a rename replaces the node with a copy.
     */
    data class FakeFile(override val name : String, var data: UByteArray, override val parent: FakeFolder, val copyId: UInt = UInt.MIN_VALUE) : FakeFileItem {
        fun toFile(storageController: StorageController) : MementoFile {
            // The hash and its algorithm factory are built from the encoded path string, not from
            // data. Two files with equal content in different folders therefore get different
            // hashes, and replacing a file's data leaves its hash as it was.
            val fakeHash = FileHashAndAlgorithm(
                hash = MementoFileHash(pathString().encodeToUByteArray()),
                storageHashAlgorithmFactory = FakeStorageHashAlgorithmFactory(pathString())
            )
            storageController as FakeStorageController
            // Size is the byte count of data at the moment of conversion.
            return MementoFile(
                storageController.storageId,
                storageController,
                name,
                data.size.toULong(),
                fakeHash,
                FakeMementoFileLocation(pathString(), storageController.storageId, copyId),
                parent.toFolder(storageController),
                null,
                false,
                Clock.System.now(),
                false
            )
        }

        override fun toString(): String {
            return "name : $name parent: ${parent.name}"
        }
    }

    /**
     * Sums data sizes over the whole subtree by recursing into subfolders: files of 5 and 3 bytes
     * plus a subfolder holding a 2-byte file give 10, and an empty folder gives 0.
     */
    private fun calculateSize(folder: FakeFolder) : ULong {
        return folder.fileList.fold(0UL) { acc: ULong, item ->
            acc + when(item) {
                is FakeFile -> {
                    item.data.size.toULong()
                }
                is FakeFolder -> {
                    calculateSize(item)
                }
                else -> throw RuntimeException("Unexpected file item type")
            }
        }
    }

    /**
     * The single node every path and lookup starts from; findFakeFolder and isFolderRoot treat any
     * parentless folder named root as this node.
     */
    private val root = FakeFolder("root", mutableListOf(), null)
    init {
        val fakeFolder1 = FakeFolder("fakeFolder1", mutableListOf(), root)
        val fakeFile1 = FakeFile("fakeFile1", "test1".encodeToUByteArray(), fakeFolder1)
        val fakeFile2 = FakeFile("fakeFile1", "test2".encodeToUByteArray(), fakeFolder1)
        fakeFolder1.fileList.addAll(listOf(fakeFile1, fakeFile2))
    }

    /**
     * Capacity is a fixed 1,000,000 bytes and used space is the whole tree's size, computed by two
     * separate walks: with 10 stored bytes, free is 999,990. These are ULong, so used space beyond
     * the capacity would make the free size wrap around rather than go negative.
     */
    override suspend fun getStorageInfo(): MementoStorageInformation {
        return MementoStorageInformation(
            displayName = "Fake remote storage",
            driveType = SupportedStorageProviderType.TEST,
            totalSize = 1000_000UL,
            freeSize = 1000_000UL - calculateSize(root),
            usedSize = calculateSize(root)
        )
    }

    override suspend fun getPersonalRootFolder(): MementoFolder {
        return root.toFolder(this)
    }

    /**
     * The drive argument is not consulted, so every drive maps to the same root.
     */
    override suspend fun getRootFolder(mementoDrive: MementoDrive): MementoFolder {
        return root.toFolder(this)
    }

    override suspend fun getSharedRootFolder(): MementoSharedRoot {
        TODO("not implemented yet")
    }

    /**
     * Reports one drive, matching getRootFolder's single tree.
     */
    override suspend fun getDriveList(): List<MementoDrive> {
        return listOf(MementoDrive(this, "Only drive", "FakeId"))
    }

    /**
     * Resolves the parent node, then needs exactly one child folder with that name. A file with
     * the name does not match, and no match or two same-named folders both throw
     * FileItemDoesNotExistException.
     */
    override suspend fun getFolder(parentFolder: MementoFolder, folderName: String): MementoFolder {
        val retrievedParentFolder = findFakeFolder(parentFolder)
        return retrievedParentFolder.fileList.singleOrNull { it.name == folderName && it is FakeFolder }?.let {
            (it as FakeFolder).toFolder(this)
        } ?: throw FileItemDoesNotExistException()
    }

    override suspend fun getThumbnailLink(file: MementoFile): String? {
        TODO("Not yet implemented")
    }

    /**
     * Converts each child in fileList order, which is insertion order; renamed items are re-added
     * and so appear at the end.
     */
    override suspend fun listFiles(folder: MementoFolder): List<MementoFileItem> {
        val foundFolder = findFakeFolder(folder)
        return foundFolder.fileList.map {
            when(it) {
                is FakeFile -> {
                    it.toFile(this)
                }
                is FakeFolder -> {
                    it.toFolder(this)
                }
            }
        }
    }

    override suspend fun loadFullSubtree(source: MementoFolder): MementoFolderWithFullSubtree {
        return defaultLoadFullSubtree(source)
    }

    /**
     * No change events exist in this tree, so onChange is never invoked here.
     */
    override suspend fun watchFolderForChanges(folder: MementoFolder, onChange: suspend () -> Unit) {
        //Do nothing
    }

    override suspend fun stopWatchingFolderForChanges(folder: MementoFolder) {
        //do nothing
    }

    override suspend fun uploadFile(
        parent: MementoFolder,
        name: String,
        source: SourceBytesTransferredAndControl,
        fileSize: ULong,
        overwrite: Boolean,
        uploadState: BytesTransferredAndHash,
        expectedSourceHashAndAlgorithm: FileHashAndAlgorithm?,
        uploadControl: UploadControl,
        registerForResumeLambda: suspend () -> Unit,
        progress: suspend (totalBytesReadResumedTransferIncluded: ULong) -> Unit
    ): MementoFile {
        val foundFakeParent = findFakeFolder(parent)

        // Reads the full declared size in one blocking call and reports progress once with the
        // total, so callers see no intermediate values.
        val fakeFileBuffer = source.transferSource.blockingReadByteArray(fileSize)
        val fakeFile = FakeFile(name, fakeFileBuffer.asUByteArray(), foundFakeParent)
        progress.invoke(fileSize)

        // The name check runs after the read. When a file or folder with the name already exists,
        // the source has been consumed and FileItemAlreadyExistsException is thrown without adding
        // anything.
        assertMementoFileItemDoesNotExist(parent, name)

        foundFakeParent.fileList.add(fakeFile)

        return fakeFile.toFile(this)
    }

    suspend fun uploadFileWithCopies(
        parent: MementoFolder,
        name: String,
        source: OkioTransferSource,
        fileSize: ULong,
        progress: suspend (totalBytesReadResumedTransferIncluded: ULong) -> Unit = {}
    ): MementoFile {
        val foundFakeParent = findFakeFolder(parent)

        // Counts children of any kind with the same name, and that count becomes the new file's
        // copyId: with two a.txt already present the new one gets copyId 2, so its location
        // differs from theirs although the path is the same.
        val copies = foundFakeParent.fileList.count { it.name == name }

        val fakeFileBuffer = source.blockingReadByteArray(fileSize)
        val fakeFile = FakeFile(name, fakeFileBuffer.asUByteArray(), foundFakeParent, copyId = copies.toUInt())
        progress.invoke(fileSize)
        // No existence check here, so same-named siblings are kept. getFile by that name
        // afterwards finds several matches and throws FileItemDoesNotExistException, while the
        // returned MementoFile still carries the distinguishing copyId.
        foundFakeParent.fileList.add(fakeFile)

        return fakeFile.toFile(this)
    }

    override suspend fun createFolder(name: String, parentFolder: MementoFolder): MementoFolder {
        val foundFakeParent = findFakeFolder(parentFolder)

        val fakeFolder = FakeFolder(name, mutableListOf(), foundFakeParent)

        // The node is created first but only added once the name is known to be free among both
        // files and folders.
        assertMementoFileItemDoesNotExist(parentFolder, name)

        foundFakeParent.fileList.add(fakeFolder)

        return fakeFolder.toFolder(this)
    }

    /**
     * Adds without any name check, so several folders with one name can sit side by side; unlike
     * uploadFileWithCopies it leaves copyId at its default 0.
     */
    fun createFolderWithCopies(name: String, parentFolder: MementoFolder): MementoFolder {
        val foundFakeParent = findFakeFolder(parentFolder)

        val fakeFolder = FakeFolder(name, mutableListOf(), foundFakeParent)

        foundFakeParent.fileList.add(fakeFolder)

        return fakeFolder.toFolder(this)
    }

    /**
     * Needs exactly one file child named fileName; a same-named folder does not count.
     */
    override suspend fun getFile(parentFolder: MementoFolder, fileName: String): MementoFile {
        val foundFakeParent = findFakeFolder(parentFolder)
        val requestedFile = findFakeFileInFakeFolder(foundFakeParent, fileName)
        return requestedFile.toFile(this)
    }

    override suspend fun uploadFile(
        parent: MementoFolder,
        name: String,
        fileSize: ULong,
        okioSource: OkioSimpleSource,
        overwrite: Boolean,
        expectedSourceHashAndAlgorithm: FileHashAndAlgorithm?,
        snapshotOfUploadState: SnapshotOfUploadState?,
        uploadState: VolatileUploadState
    ){
        val foundFakeParent = findFakeFolder(parent)

        // The buffer is sized from the declared fileSize converted to Int. A chunk running past
        // that size makes copyInto throw IndexOutOfBoundsException.
        val fakeFileBuffer = ByteArray(fileSize.toInt())
        var readSoFar = 0
        // Each chunk handed to the lambda is copied at the running offset and the cumulative count
        // is returned: chunks of 4 and 6 bytes into a 10-byte buffer land at offsets 0 and 4 and
        // report 4, then 10.
        okioSource.handleBytesReceived {
            it.copyInto(fakeFileBuffer, readSoFar)
            readSoFar = readSoFar + it.size
            BytesTransferred(bytesTransferred = readSoFar.toULong())
        }
        val fakeFile = FakeFile(name, fakeFileBuffer.asUByteArray(), foundFakeParent)

        // As in the other uploadFile, the name is checked only after all bytes have been received.
        assertMementoFileItemDoesNotExist(parent, name)

        foundFakeParent.fileList.add(fakeFile)
    }

    override suspend fun getFileData(
        file: MementoFile,
        startByte: ULong,
        parentCoroutine: CoroutineScope,
        okioSink: OkioSimpleSink
    ) {
        // A parentless file throws NullPointerException at file.parent!!. Otherwise the whole data
        // array is written from offset 0 and the sink is closed once the bytes are in.
        val parentFakeFolder = findFakeFolder(file.parent!!)
        val fakeFile = findFakeFileInFakeFolder(parentFakeFolder, file.name)
        okioSink.writeData(fakeFile.data.asByteArray(), 0, fakeFile.data.size)
        okioSink.close()
    }

    override suspend fun getFileData(
        file: MementoFile,
        startByte: ULong,
        progress: (step: FileTransferStep, totalBytesTransferred: ULong) -> Unit,
    ): SourceBytesTransferredAndControl {
        val parentFakeFolder = findFakeFolder(file.parent!!)
        val fakeFile = findFakeFileInFakeFolder(parentFakeFolder, file.name)
        val fakeOkioTransferChannel = OkioTransferChannel()
        // The channel receives a copy of the stored bytes rather than the stored array itself.
        fakeOkioTransferChannel.writeData(fakeFile.data.asByteArray().copyOf())
        // The control lambda reads fakeFile.data.size each time it runs. It reports the full size
        // of whatever data the node holds at that moment, not a running count.
        return SourceBytesTransferredAndControl(fakeOkioTransferChannel,
            OldTransferControl(controlLambda = {
                BytesTransferred(fakeFile.data.size.toULong())
            }))
    }

    override suspend fun updateFile(
        file: MementoFile,
        newData: SourceBytesTransferredAndControl,
        newFileSize: ULong,
        expectedSourceHashAndAlgorithm: FileHashAndAlgorithm?,
        uploadControl: UploadControl,
        progress: (uploadedSoFar: ULong) -> Unit
    ): MementoFile {
        assertMementoFileItemExist(file)
        val parentFakeFolder :FakeFolder  = file.parent?.let {
            findFakeFolder(it)
        } ?: run {
            //Sharing not supported at the moment
            throw RuntimeException("Fake file system doesn't support shared files at the moment. (Files without parent)")
        }
        val fakeFile = findFakeFileInFakeFolder(parentFakeFolder, file.name)
        // Reads newFileSize bytes and replaces the node's data array rather than writing into it,
        // so arrays shared with copied nodes keep their old content.
        val fakeFileBuffer = newData.transferSource.blockingReadByteArray(newFileSize).asUByteArray()
        fakeFile.data = fakeFileBuffer

        // The returned item is the input with only its size changed; its hash, which is path-based
        // here, stays as it was.
        return file.copy(size = newFileSize)
    }

    override suspend fun delete(fileItem: MementoFileItem, permanentDelete: Boolean) {
        println("Deleting file item ${fileItem.name}")
        // The existence check rejects the root with FolderIsRootException and needs the item's
        // parent to hold exactly one child with its name.
        assertMementoFileItemExist(fileItem)
        val parentFakeFolder = fileItem.parent?.let {
            findFakeFolder(it)
        } ?: run {
            //Sharing not supported at the moment
            throw RuntimeException("Fake file system doesn't support shared files at the moment. (Files without parent)")
        }
        // Removing a folder node drops its whole subtree, since descendants are reachable only
        // through it.
        when(fileItem) {
            is MementoFile -> {
                val fakeFile = findFakeFileInFakeFolder(parentFakeFolder, fileItem.name)
                parentFakeFolder.fileList.remove(fakeFile)
            }
            is MementoFolder -> {
                val fakeFolder = findFakeFolder(fileItem)
                parentFakeFolder.fileList.remove(fakeFolder)
            }
        }

    }


    override suspend fun checkIfTransferIsPossible(sourceSet: Set<MementoFileItem>, targetFolder: MementoFolder, isCopy: Boolean): List<FileOperationProblem> {
        val sourceFileProblems: MutableList<FileOperationProblem> = mutableListOf()
        val transferFileProblems: MutableList<FileOperationProblem> = mutableListOf()
        // Name clashes and capitalisation clashes among the selected items themselves are checked
        // up front, whatever controllers they come from.
        val firstLevelDuplicates = DefaultCheckers.checkLevelForDuplicates(sourceSet)
        val firstLevelSameNameDifferentCapitalisation = DefaultCheckers.checkLevelForCapitalisation(sourceSet)
        val subtreeList = mutableListOf<MementoFolderWithFullSubtree>()
        var sourceSize: ULong = 0U
        val storageInfo = getStorageInfo()
        // Free space is this controller's capacity minus its used bytes, whatever targetFolder is.
        val targetSpaceSize = storageInfo.totalSize - storageInfo.usedSize

        for(item in sourceSet) {
            // Each item must carry a controller; a null one throws NullPointerException.
            val controller = item.storageController!!
            when(item) {
                is MementoFile -> {
                    // Files from the local, Dropbox, Google and OneDrive controllers add no
                    // problems. Files from a fake controller are checked against the OneDrive
                    // naming rules, not this instance's ruleChecker. Any other controller type
                    // throws.
                    if ((
                                controller is LocalStorageController
                                        || controller is DropboxRemoteStorageController
                                        || controller is GoogleRemoteStorageController
                                        || controller is OneDriveRemoteStorageController
                                    )) {
                        //Do nothing
                    } else if(controller is FakeStorageController) {
                        val fileNameProblems = OneDriveRemoteStorageController.NamingRules.nameRuleChecker.namingProblemsSingle(item.name, item)
                        sourceFileProblems.addAll(fileNameProblems)
                    } else {
                        throw RuntimeException("Unexpected controller $controller")
                    }
                }
                is MementoFolder -> {
                    // Every folder's subtree is loaded through its own controller and kept for the
                    // transfer checks, whichever branch follows.
                    val subtree = controller.loadFullSubtree(item)
                    subtreeList += subtree
                    if ((
                                controller is LocalStorageController
                                        || controller is DropboxRemoteStorageController
                                        || controller is GoogleRemoteStorageController
                                        || controller is OneDriveRemoteStorageController
                                )) {
                        //Do nothing
                    } else if(controller is FakeStorageController) {
                        // Only here are folders checked for duplicates, capitalisation clashes and
                        // naming, and only here do they add their subtree size to sourceSize.
                        val duplicates = DefaultCheckers.checkForSourceDuplicates(subtree)
                        val levelSameNameDifferentCapitalisation = DefaultCheckers.checkForCapitalisation(subtree)
                        val fileNameProblems = OneDriveRemoteStorageController.NamingRules.nameRuleChecker.namingProblemsSingle(item.name, item)
                        val levelSize = DefaultCheckers.calculateSize(subtree)
                        sourceSize += levelSize
                        sourceFileProblems.addAll(duplicates)
                        sourceFileProblems.addAll(levelSameNameDifferentCapitalisation)
                        sourceFileProblems.addAll(fileNameProblems)
                    } else {
                        throw RuntimeException("Unexpected controller $controller")
                    }
                }
            }
        }
        // The space check sees only the sizes summed in the loop above.
        val notEnoughDiscSpace = DefaultCheckers.checkIfSpaceIsSufficient(sourceSize, targetSpaceSize)
        sourceFileProblems.addAll(notEnoughDiscSpace)
        sourceFileProblems.addAll(firstLevelDuplicates)
        sourceFileProblems.addAll(firstLevelSameNameDifferentCapitalisation)
        // Any source-side problem returns early, so target-side problems are computed only for a
        // source that passed every check; transferFileProblems is still empty on the early path.
        if(sourceFileProblems.isNotEmpty()) {
            return (sourceFileProblems + transferFileProblems)
        } else {
            transferFileProblems.addAll(DefaultCheckers.transferProblems(sourceSet, subtreeList, targetFolder))
            return (sourceFileProblems + transferFileProblems)
        }
    }

    override suspend fun copyFileItem(
        sourceFileItem: MementoFileItem,
        destinationFolder: MementoFolder,
        newName: String?,
        overwrite: Boolean,
        modificationsToApply: Set<ModifyDuringTransfer>,
        progress: suspend (totalBytesCopied: ULong) -> Unit
    ): MementoFileItem {
        // Preconditions: the source exists, and the destination exists and is not the root, since
        // the existence check throws FolderIsRootException for it. The destination must also hold
        // nothing named like the source. The copy keeps the source's name.
        assertMementoFileItemExist(sourceFileItem)
        assertMementoFileItemExist(destinationFolder)
        assertMementoFileItemDoesNotExist(destinationFolder, sourceFileItem.name)
        copyFakeFileItem(sourceFileItem, destinationFolder)
        // The result is fetched by name from the destination, so it describes the newly added
        // node.
        return when(sourceFileItem) {
            is MementoFile -> {
                getFile(destinationFolder, sourceFileItem.name)
            }
            is MementoFolder -> {
                getFolder(destinationFolder, sourceFileItem.name)
            }
        }
    }

    suspend fun copyFileItemWithCopies(
        fileItem: MementoFileItem,
        destination: MementoFolder,
        newName: String?,
        overwrite: Boolean,
        modificationsToApply: Set<ModifyDuringTransfer>,
        progress: suspend (totalBytesCopied: ULong) -> Unit
    ): MementoFileItem {
        // Skips the destination name check, so the destination may gain a second item with this
        // name. The lookup after the copy then finds several and throws
        // FileItemDoesNotExistException, with the copy already in place.
        assertMementoFileItemExist(fileItem)
        assertMementoFileItemExist(destination)
        copyFakeFileItem(fileItem, destination)
        return when(fileItem) {
            is MementoFile -> {
                getFile(destination, fileItem.name)
            }
            is MementoFolder -> {
                getFolder(destination, fileItem.name)
            }
        }
    }

    override suspend fun moveFileItem(
        sourceFileItem: MementoFileItem,
        destinationFolder: MementoFolder,
        newName: String?,
        overwrite: Boolean,
        modificationsToApply: Set<ModifyDuringTransfer>,
        progress: suspend (totalBytesMoved: ULong) -> Unit
    ): MementoFileItem {
        assertMementoFileItemExist(sourceFileItem)
        assertMementoFileItemExist(destinationFolder)
        assertMementoFileItemDoesNotExist(destinationFolder, sourceFileItem.name)
        // The source is fetched from the tree before copying. After the copy it is deleted through
        // that fetched item, so a move is copy-then-delete, and for folders the whole subtree is
        // rebuilt at the destination.
        val fileToMove = if (sourceFileItem is MementoFolder) getFolder(sourceFileItem.parent!!, sourceFileItem.name) else getFile(sourceFileItem.parent!!, sourceFileItem.name)
        copyFakeFileItem(sourceFileItem, destinationFolder)
        fileToMove.delete(false)
        return if (sourceFileItem is MementoFolder) getFolder(destinationFolder, sourceFileItem.name) else getFile(destinationFolder, sourceFileItem.name)
    }

    suspend fun moveFileItemWithCopies(
        sourceFileItem: MementoFileItem,
        destinationFolder: MementoFolder,
        newName: String?,
        overwrite: Boolean,
        modificationsToApply: Set<ModifyDuringTransfer>,
        progress: suspend (totalBytesMoved: ULong) -> Unit
    ): MementoFileItem {
        // Same copy-then-delete as moveFileItem, without the destination name check.
        assertMementoFileItemExist(sourceFileItem)
        assertMementoFileItemExist(destinationFolder)

        val fileToMove = if (sourceFileItem is MementoFolder) getFolder(sourceFileItem.parent!!, sourceFileItem.name) else getFile(sourceFileItem.parent!!, sourceFileItem.name)
        copyFakeFileItem(sourceFileItem, destinationFolder)
        fileToMove.delete(false)
        return if (sourceFileItem is MementoFolder) getFolder(destinationFolder, sourceFileItem.name) else getFile(destinationFolder, sourceFileItem.name)
    }

    override suspend fun rename(fileItem: MementoFileItem, newName: String): MementoFileItem {
        assertMementoFileItemExist(fileItem)
        // Naming rules are checked against the parent before anything changes; a violation throws
        // FileNameProblemException.
        checkIfCreateOrRenameIsPossible(newName, fileItem.parent!!, fileItem)
        val parentFolder = fileItem.parent ?: run {
            throw RuntimeException("Fake file system doesn't support shared files at the moment. (Files without parent)")
        }
        // The new name must be free among both files and folders in the parent.
        assertMementoFileItemDoesNotExist(parentFolder, newName)
        val fakeParent = findFakeFolder(parentFolder)

        return when(fileItem) {
            is MementoFile -> {
                val fakeFileToRename = findFakeFileInFakeFolder(fakeParent, fileItem.name)
                // name is a val, so the file is replaced by a copy carrying the new name, which
                // keeps its data and copyId; the node moves to the end of fileList.
                fakeParent.fileList.remove(fakeFileToRename)
                fakeParent.fileList.add(fakeFileToRename.copy(name = newName))
                getFile(fileItem.parent!!, newName)
            }
            is MementoFolder -> {
                // The children hold the old node as their parent, so a renamed copy alone would
                // leave their paths under the old name; rebuildFolder recreates the whole subtree
                // pointing at the new node.
                val fakeFolderToRename = findFakeFolder(fileItem)
                fakeParent.fileList.remove(fakeFolderToRename)
                fakeParent.fileList.add(rebuildFolder(fakeFolderToRename, newName, fakeParent))
                getFolder(fileItem.parent!!, newName)
            }
        }

    }

    /**
     * Uses the ruleChecker given to the constructor, by default the Dropbox naming rules, and
     * turns the reported problems into one FileNameProblemException carrying all of them.
     */
    override suspend fun checkIfCreateOrRenameIsPossible(name: String, fileItem: MementoFileItem, sorce: MementoFileItem?) {
        val fileNameProblems = ruleChecker.namingProblemsSingle(name, fileItem)
        if (fileNameProblems.isNotEmpty()) {
            throw FileNameProblemException(fileNameProblems)
        }
    }

    /**
     * channelFlow is cold, so searchStorage with this controller and the query runs only when the
     * returned flow is collected.
     */
    override suspend fun search(startingPath: String?, query: String): Flow<MementoSearchResult> {
        return channelFlow {
            searchStorage(this@FakeStorageController, query)
        }
    }

    /**
     * Returns the same metadata, named fake file, for every item.
     */
    override suspend fun getItemMetadata(item: MementoFileItem): FileItemMetadata {
        return FileItemMetadata(
            name = "fake file",
        )

    }

    private val logger = LoggerFactory.createLogger("FakeStorageController")

    /**
     * Deep-copies a folder under a new name and parent. Each file becomes a copy pointing at the
     * rebuilt folder, and each subfolder is rebuilt recursively under its own name, keeping copyId
     * at every level. Renaming /root/a to b with a child x turns x's path from /root/a/x into
     * /root/b/x.
     */
    private fun rebuildFolder(source: FakeFolder, name: String, parent: FakeFolder): FakeFolder {
        val rebuilt = FakeFolder(name, mutableListOf(), parent, source.copyId)
        source.fileList.forEach { child ->
            rebuilt.fileList.add(
                when (child) {
                    is FakeFile -> child.copy(parent = rebuilt)
                    is FakeFolder -> rebuildFolder(child, child.name, rebuilt)
                }
            )
        }
        return rebuilt
    }

    /**
     * Treats any parentless folder named root as the root, which is what getPersonalRootFolder and
     * getRootFolder hand out.
     */
    private fun isFolderRoot(mementoFolder: MementoFolder) : Boolean {
        return mementoFolder.name == "root" && mementoFolder.parent == null
    }

    /**
     * Exactly one child must be a file with this name; a folder of that name is ignored, and zero
     * or two matching files throw FileItemDoesNotExistException.
     */
    private fun findFakeFileInFakeFolder(parent: FakeFolder, name: String) : FakeFile {
        return parent.fileList.singleOrNull { it.name == name && it is FakeFile } as FakeFile? ?: throw FileItemDoesNotExistException()
    }

    /**
     * True only when exactly one child, file or folder, has the name; two same-named children
     * count as absent, unlike in assertMementoFileItemDoesNotExist, where any match counts.
     */
    private fun fakeFileItemExists(parentFolder: FakeFolder, name: String) : Boolean {
        return parentFolder.fileList.singleOrNull { it.name == name } != null
    }

    /**
     * Maps the Memento source and destination to nodes and starts the copy with the destination as
     * stopFolder.
     */
    private fun copyFakeFileItem(sourceFileItem: MementoFileItem, destination: MementoFolder) {
        when(sourceFileItem) {
            is MementoFile -> {
                val parentFolder = findFakeFolder(sourceFileItem.parent!!)
                val sourceFakeFile = findFakeFileInFakeFolder(parentFolder, sourceFileItem.name)
                val destinationFolder = findFakeFolder(destination)
                copyFakeItem(sourceFakeFile, destinationFolder, destinationFolder, false)
            }
            is MementoFolder -> {
                val sourceFolder = findFakeFolder(sourceFileItem)
                val destinationFolder = findFakeFolder(destination)
                copyFakeItem(sourceFolder, destinationFolder, destinationFolder, false)
            }
        }
    }

    private fun assertMementoFileItemDoesNotExist(parent: MementoFolder, name: String) {
        val parentFolder = findFakeFolder(parent)
        // Any number of children with the name, files or folders, counts as existing.
        if (parentFolder.fileList.toMutableList().filter {
                it.name == name
        }.isNotEmpty()) {
            println("Already exists ${parent.name}/${name}")
            throw FileItemAlreadyExistsException()
        }
    }

    private fun assertMementoFileItemExist(fileItem: MementoFileItem) {
        // The root is rejected outright with FolderIsRootException, so it can be neither source
        // nor destination of copy or move. Other items need a non-null parent, else
        // NullPointerException.
        if (fileItem is MementoFolder) {
            if (isFolderRoot(fileItem)) {
                throw FolderIsRootException()
            }
        }

        val parentFolder = findFakeFolder(fileItem.parent!!)
        if (!fakeFileItemExists(parentFolder, fileItem.name)) {
            throw FileItemDoesNotExistException(fileItem.describe())
        }
    }

    // Walks the folder's path from the root down through the fake tree
    private fun findFakeFolder(folder: MementoFolder): FakeFolder {
        // A parentless folder named root short-cuts to the root node.
        if (folder.name == "root" && folder.parent == null) {
            return root
        }
        // Collects names from the folder upward, leaving out the parentless top ancestor: b under
        // a under root gives [b, a].
        val path = mutableListOf<String>()
        var current = folder
        while (current.parent != null) {
            path.add(current.name)
            current = current.parent!!
        }
        var acc = root
        // Reversed to [a, b], each step needs exactly one child folder with the next name; a
        // missing or doubled name throws FileItemDoesNotExistException.
        path.reversed().forEach { folderName ->
            acc = acc.fileList.singleOrNull { it.name == folderName && it is FakeFolder } as FakeFolder?
                ?: throw FileItemDoesNotExistException()
        }
        return acc
    }

    /**
     * destinationFakeFolder is where the current level is copied to, while stopFolder stays fixed
     * at the top-level destination for the whole recursion.
     */
    private fun copyFakeItem(
        fakeFileItem: FakeFileItem,
        destinationFakeFolder: FakeFolder,
        stopFolder: FakeFolder,
        stopNow: Boolean
    ) {
        when (fakeFileItem) {
            is FakeFile -> {
                // Data-class copy is shallow: the new file shares the source's data array and
                // copyId, and only its parent changes.
                val newFakeFile = fakeFileItem.copy(parent = destinationFakeFolder)
                destinationFakeFolder.fileList.add(newFakeFile)
            }
            is FakeFolder -> {
                // A subfolder of the destination is not descended, so a folder copied into its own
                // subtree does not copy the copy it is creating.
                if (stopNow) return
                // New folders take the default copyId 0, not the source's.
                val destinationFolder = FakeFolder(name = fakeFileItem.name, fileList = mutableListOf(), parent = destinationFakeFolder)
                destinationFakeFolder.fileList.add(destinationFolder)
                fakeFileItem.fileList.forEach {
                    // Example: copying A into A/B first adds A' to B, then copies B into A' as B'.
                    // B's children now include A', and because B equals stopFolder those children
                    // get stopNow true. Every folder child of B, A' included, is skipped, while
                    // its files are still copied.
                    copyFakeItem(it, destinationFolder, stopFolder, fakeFileItem == stopFolder)
                }
            }
        }
    }
}
