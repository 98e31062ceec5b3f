/*
 * Exposes the host's local file system as a StorageController. It maps java.io.File entries to
 * MementoFile and MementoFolder items, and their LocalDriveFileLocation carries the absolute path
 * that operations reopen with provideFileId(). Reads stream a FileInputStream into an Okio sink or
 * a transfer channel. Writes pull chunks from a source into a buffered FileOutputStream, appending
 * when a resumed upload already has a target, and then compare a freshly computed hash with the
 * expected one. Copy and move walk folders recursively, merge into same-named target folders and
 * pass each child file back through copyFileItem or moveFileItem, while name checks use a
 * NamingRules checker chosen once for the running OS and folder watching is handed to the
 * FileWatcher started on the drive root.
 */
package com.evrinor.memento.common.components

import com.evrinor.common.deployment.confidential
import com.evrinor.common.model.CommonClientException
import com.evrinor.memento.common.components.file_validation.DefaultCheckers
import com.evrinor.memento.common.components.file_validation.FileNameProblemException
import com.evrinor.memento.common.components.file_validation.FileOperationProblem
import com.evrinor.memento.common.components.file_validation.NameNotUniqueException
import com.evrinor.memento.common.components.file_validation.NameRuleChecker
import com.evrinor.memento.common.components.file_validation.SupportedPlatforms
import com.evrinor.memento.common.localization.MementoStrings
import com.evrinor.memento.common.model.FileHashAndAlgorithm
import com.evrinor.memento.common.model.SourceAndCalculatedHashesNotMatchingException
import com.evrinor.memento.common.model.files.FileItemMetadata
import com.evrinor.memento.common.model.files.FileTransferStep
import com.evrinor.memento.common.model.files.LocalDriveFileLocation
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
import com.evrinor.memento.common.util.FileExtensionHelper
import com.evrinor.memento.common.util.FileItemTransferUtil
import com.evrinor.memento.common.util.OkioSimpleSink
import com.evrinor.memento.common.util.OkioSimpleSource
import com.evrinor.memento.common.util.OkioTransferChannel
import com.evrinor.utils.JvmOperatingSystem
import com.evrinor.utils.jvmOperatingSystem
import com.evrinor.utils.logging.LoggerFactory
import com.sun.jna.Platform
import com.sun.jna.platform.FileUtils
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.nio.file.FileSystems
import java.nio.file.FileVisitResult
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.nio.file.SimpleFileVisitor
import java.nio.file.StandardCopyOption
import java.nio.file.WatchKey
import java.nio.file.attribute.BasicFileAttributes
import kotlin.io.path.absolutePathString
import kotlin.io.path.fileSize
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant

/**
 * Most operations call assertIsLocalFileItem first and then treat location.provideFileId() as an
 * OS path, so items from another controller are rejected before any disk access. localDrive.name
 * is read as a path and becomes the drive root.
 */
@Suppress("BlockingMethodInNonBlockingContext", "RedundantSuspendModifier")
class LocalStorageController(
    override val storageId: String,
    val localDrive: LocalDrive,

    val fileWatcher: FileWatcher
) : StorageController {
    private val commonWatcher = FileSystems.getDefault().newWatchService()
    /**
     * Its absolute form is the name and every id of getPersonalRootFolder, the store queried for
     * space figures, and the path handed to fileWatcher. A relative drive name resolves against
     * the working directory when absolutePathString() is called.
     */
    private val rootPath = File(localDrive.name).toPath()

    private val watchers: MutableMap<String, Pair<WatchKey, suspend () -> Unit>> = mutableMapOf()

    private val coroutineScope = CoroutineScope(Dispatchers.IO)
    private val watchModificationMutex = Mutex()


    /**
     * runBlocking holds the constructing thread until startWatcher returns, so creating a
     * controller does blocking work and the watcher is running before any method can be called.
     */
    init {
        runBlocking {
            fileWatcher.startWatcher(rootPath.absolutePathString())
        }
    }

    companion object {
        val logger = LoggerFactory.createLogger("LocalStorageController-JVM")
        /**
         * 1024 * 1024 * 2 = 2,097,152 bytes. It sizes the read buffer of both getFileData variants
         * and is passed to the Okio source in the current uploadFile.
         */
        val DEFAULT_BUFFER_SIZE = 1024 * 1024 * 2
        /**
         * Milliseconds that getFileData waits before reading again when a read returns zero bytes.
         */
        val DEFAULT_TIMEOUT = 50L


    }

    /**
     * As a Kotlin object this initializes on first access, so on an OS that getRuleChecker
     * rejects, the failure appears at the first name check, not when the controller is built.
     */
    object NamingRules {
        /**
         * Characters Windows refuses anywhere in a name, including both path separators.
         */
        val forbiddenCharactersWindows: List<String> = listOf("<", ">", ":", "\"", "/", "\\", "|", "?", "*")
        val forbiddenCharactersLinuxMac: List<String> = listOf("/")
        /**
         * Device names Windows reserves, handed to the checker as forbidden names on Windows.
         */
        val reservedFileNamesWindows: List<String> = listOf("CON", "PRN", "AUX", "NUL",
            "COM1", "COM2", "COM3", "COM4", "COM5", "COM6", "COM7", "COM8", "COM9",
            "LPT1", "LPT2", "LPT3", "LPT4", "LPT5", "LPT6", "LPT7", "LPT8", "LPT9")
        /**
         * Windows names may not end in a space or a dot, so these become the forbidden endings.
         */
        val forbiddenEndingCharactersWindows: List<String> = listOf(" ", ".")


        /**
         * Computed once per JVM, so every LocalStorageController shares the same checker.
         */
        val nameRuleChecker: NameRuleChecker = getRuleChecker()

        /**
         * Fills the checker's Linux-named parameters with the lists for the running OS. Linux and
         * Mac forbid only "/" and have no ending or name rules, while Windows gets all three
         * Windows lists. The last argument tags the platform the rules belong to.
         */
        private fun getRuleChecker(): NameRuleChecker {
            return when (jvmOperatingSystem) {
                JvmOperatingSystem.LINUX -> {
                    NameRuleChecker(
                        forbiddenCharactersLinux = forbiddenCharactersLinuxMac,
                        forbiddenEndingCharactersLinux = emptyList(),
                        forbiddenNamesLinux = emptyList(),
                        SupportedPlatforms.LINUX
                    )
                }
                JvmOperatingSystem.MAC -> {
                    NameRuleChecker(
                        forbiddenCharactersLinux =  forbiddenCharactersLinuxMac,
                        forbiddenEndingCharactersLinux = emptyList(),
                        forbiddenNamesLinux = emptyList(),
                        SupportedPlatforms.MAC
                    )
                }
                JvmOperatingSystem.WINDOWS -> {
                    NameRuleChecker(
                        forbiddenCharactersLinux = forbiddenCharactersWindows,
                        forbiddenEndingCharactersLinux = forbiddenEndingCharactersWindows,
                        forbiddenNamesLinux =  reservedFileNamesWindows,
                        SupportedPlatforms.WINDOWS
                    )
                }
                else -> {
                    // Any other JvmOperatingSystem value makes initialization of NamingRules fail
                    // with this exception.
                    throw RuntimeException("Unsupported os")
                }
            }
        }
    }


    /**
     * Throws a RuntimeException naming the location unless the item's location is a
     * LocalDriveFileLocation. Callers run it before reading provideFileId(), so a remote item
     * never reaches File or Path.
     */
    private fun assertIsLocalFileItem(fileItem: MementoFileItem) {
        if (fileItem.location !is LocalDriveFileLocation) {
            throw RuntimeException("Requested LocalDrive operation with non local drive file! Location data: ${fileItem.location}")
        }
    }

    private fun getRootPathOfDriveWhereUserHomeIs(): Path {
        val home = System.getProperty("user.home")
        var tempFile = File(home)
        while (tempFile.parentFile != null) {
            tempFile = tempFile.parentFile
        }
        val rootPathOfHome = tempFile.toPath()
        return rootPathOfHome
    }

    /**
     * Suspending form, also used by checkIfTransferIsPossible for free space. The display name is
     * the plain local-storage string, while getStorageInfoBlocking adds the drive name.
     */
    override suspend fun getStorageInfo(): MementoStorageInformation {
        val home = System.getProperty("user.home")
        var tempFile = File(home)
        while (tempFile.parentFile != null) {
            tempFile = tempFile.parentFile
        }
        // Space figures come from the file store of this drive. With a total of 500 GB and 120 GB
        // usable, used is 380 GB. Usable space is what this JVM may write, so any space reserved
        // from it counts as used.
        val fileStore1 = storageInfoFileStore(rootPath)
        val totalSpace = fileStore1.totalSpace.toULong()
        val usableSpace = fileStore1.usableSpace.toULong()
        logger.debug("totalSpace $totalSpace")
        logger.debug("usableSpace $usableSpace")
        return MementoStorageInformation(
            displayName = MementoStrings.mementoFileBrowserScreenStrings.localStorage,
            driveType = SupportedStorageProviderType.LOCAL,
            totalSize = totalSpace,
            freeSize = usableSpace,
            usedSize = totalSpace - usableSpace,
            false,
            emailId = null
        )
    }

    /**
     * Same figures as getStorageInfo without suspending, read through
     * blockingStorageInfoFileStore, for callers outside a coroutine. The display name appends a
     * space and localDrive.name, so a drive named D:\ shows the local-storage string followed by "
     * D:\".
     */
    fun getStorageInfoBlocking(): MementoStorageInformation {
        val home = System.getProperty("user.home")
        var tempFile = File(home)
        while (tempFile.parentFile != null) {
            tempFile = tempFile.parentFile
        }
        val fileStore1 = blockingStorageInfoFileStore(rootPath)
        val totalSpace = fileStore1.totalSpace.toULong()
        val usableSpace = fileStore1.usableSpace.toULong()
        logger.debug("totalSpace $totalSpace")
        logger.debug("usableSpace $usableSpace")
        return MementoStorageInformation(
            displayName = MementoStrings.mementoFileBrowserScreenStrings.localStorage + " " + localDrive.name,
            driveType = SupportedStorageProviderType.LOCAL,
            totalSize = totalSpace,
            freeSize = usableSpace,
            usedSize = totalSpace - usableSpace,
            false,
            emailId = null
        )
    }


    /**
     * Builds one MementoDrive per File.listRoots() entry, using the root's string as both id and
     * name. That gives C:\ and D:\ on a Windows host with two drives, or a single / on Linux or
     * Mac. getRootFolder later parses that id as a Path.
     */
    override suspend fun getDriveList(): List<MementoDrive> {
        return File.listRoots().map {
            MementoDrive(
                storageController = this,
                driveId = it.toString(),
                driveName = it.toString()
            )
        }
    }

    /**
     * Builds the folder for rootPath, reading only lastModified and isHidden from disk. Its name,
     * driveId, filePath and driveLocation all hold the same absolute path, and other methods reuse
     * that name as the driveId of items they create.
     */
    override suspend fun getPersonalRootFolder(): MementoFolder {
        return MementoFolder(
            storageControllerId = storageId,
            storageController = this,
            name = rootPath.absolutePathString(),
            location = LocalDriveFileLocation(
                driveId = rootPath.absolutePathString(),
                filePath = rootPath.absolutePathString(),
                driveLocation = rootPath.absolutePathString()
            ),
            lastTouched = Instant.fromEpochMilliseconds(rootPath.toFile().lastModified()),
            isHidden = rootPath.toFile().isHidden
        )
    }

    /**
     * Parses the drive id and keeps only its root component, so an id of C:\Users yields C:\. The
     * modification time is read on the IO dispatcher, and FileTime.toString() gives ISO-8601 text
     * that Instant.parse accepts. The result is never marked hidden.
     */
    override suspend fun getRootFolder(mementoDrive: MementoDrive): MementoFolder {
        val path = Paths.get(mementoDrive.driveId)
        val root = path.root
        return MementoFolder(
            storageControllerId = storageId,
            storageController = this,
            name = root.absolutePathString(),
            location = LocalDriveFileLocation(
                driveId = root.absolutePathString(),
                filePath = root.absolutePathString(),
                driveLocation = root.absolutePathString()
            ),
            lastTouched = Instant.parse(
                withContext(Dispatchers.IO) { Files.getLastModifiedTime(root) }.toString()
            ),
            isHidden = false
        )
    }

    /**
     * Local storage has no shared root, so every call throws.
     */
    override suspend fun getSharedRootFolder(): MementoSharedRoot {
        throw RuntimeException("Local storage does not support sharing")
    }

    /**
     * File.listFiles() returns null when the path is not a directory or cannot be read, and the
     * method then returns an empty list. Each entry that is not a regular file, including
     * directories, becomes a MementoFolder whose parent is the given folder.
     */
    override suspend fun listFiles(folder: MementoFolder): List<MementoFileItem> {
        assertIsLocalFileItem(folder)
        val osFolder = File(folder.location.provideFileId())
        osFolder.listFiles()?.let { files ->
            val mappedFiles = mutableListOf<MementoFileItem>()
            files.forEach { fileItem ->
                mappedFiles.add(
                    if (fileItem.isFile) {
                        // Files take their driveId from getPersonalRootFolder().name, the absolute
                        // root path, and their size from Path.fileSize.
                        MementoFile(
                            storageControllerId = storageId,
                            storageController = this,
                            name = fileItem.name,
                            size = fileItem.toPath().fileSize().toULong(),
                            null,
                            location = LocalDriveFileLocation(
                                driveId = getPersonalRootFolder().name,
                                filePath = fileItem.absolutePath,
                                driveLocation = fileItem.absolutePath
                            ),
                            parent = folder,
                            lastTouched = Instant.fromEpochMilliseconds(fileItem.lastModified()),
                            isHidden = fileItem.isHidden
                        )
                    } else {
                        // Folders take localDrive.name, as given, for their driveId.
                        MementoFolder(
                            storageControllerId = storageId,
                            storageController = this,
                            name = fileItem.name,
                            location = LocalDriveFileLocation(
                                driveId = localDrive.name,
                                filePath = fileItem.absolutePath,
                                driveLocation = fileItem.absolutePath
                            ),
                            parent = folder,
                            lastTouched = Instant.fromEpochMilliseconds(fileItem.lastModified()),
                            isHidden = fileItem.isHidden
                        )
                    }
                )
            }
            return mappedFiles
        } ?: return listOf()
    }

    /**
     * Watching is delegated entirely to fileWatcher, which init started on the drive root.
     */
    override suspend fun watchFolderForChanges(folder: MementoFolder, onChange: suspend () -> Unit) {
        fileWatcher.watchFolderForChanges(folder, onChange)
    }

    override suspend fun stopWatchingFolderForChanges(folder: MementoFolder) {
        fileWatcher.stopWatchingFolderForChanges(folder)
    }


    /**
     * Streams the file from startByte to its end into okioSink. Every positive read count is
     * written through and added to readSoFar. For a 5 MiB file with startByte 3 MiB, the remaining
     * 2 MiB arrive in one or more reads and the log shows 5,242,880.
     */
    override suspend fun getFileData(
        file: MementoFile,
        startByte: ULong,
        parentCoroutine: CoroutineScope,
        okioSink: OkioSimpleSink
    ) {
        assertIsLocalFileItem(file)
        val path = Path.of(file.location.provideFileId())

        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
        // Opening on the IO dispatcher throws FileNotFoundException for a missing or unreadable
        // path before any byte reaches the sink.
        val inputStream = withContext(Dispatchers.IO) { FileInputStream(path.toFile()) }

        // Positions the stream at the resume offset so the sink receives only bytes from startByte
        // on.
        withContext(Dispatchers.IO) { inputStream.skip(startByte.toLong()) }
        var readSoFar = startByte
        inputStream.buffered().use { bis ->
            do {
                val readCount = bis.read(buffer)
                // A zero count waits DEFAULT_TIMEOUT (50 ms) and reads again instead of being
                // treated as the end.
                if (readCount == 0) {
                    delay(DEFAULT_TIMEOUT)

                } else if (readCount >= 0) {
                    okioSink.writeData(buffer, offset = 0, size = readCount)
                    readSoFar += readCount.toULong()
                } else {
                    // End of stream is the only place the sink is closed. The break then leaves
                    // use, which closes the file stream.
                    okioSink.close()
                    break
                }
            } while (true)
            logger.debug("Download done, total read $readSoFar")
        }

    }

    /**
     * Name checks run before the disk is touched, so an invalid or duplicate name throws
     * FileNameProblemException or NameNotUniqueException and nothing is created. The path joins
     * the parent path and the name with "/". mkdir's result is not read, but toMementoFolder
     * throws "Not a folder" when no directory exists at that path afterwards.
     */
    override suspend fun createFolder(name: String, parentFolder: MementoFolder): MementoFolder {
        assertIsLocalFileItem(parentFolder)
        checkIfCreateOrRenameIsPossible(name = name, parent = parentFolder, source = null)
        val folderToCreate = File(parentFolder.location.provideFileId() + "/" + name)
        return try {
            folderToCreate.mkdir()
            folderToCreate.toMementoFolder(parentFolder)
        } catch (exception: IOException) {
            throw exception
        }
    }

    /**
     * Lists the whole parent and keeps the single MementoFile with exactly this name. No match and
     * more than one match both end in FileItemDoesNotExistException. The comparison is
     * case-sensitive on every OS.
     */
    override suspend fun getFile(parentFolder: MementoFolder, fileName: String): MementoFile {
        assertIsLocalFileItem(parentFolder)
        return listFiles(parentFolder).singleOrNull { it.name == fileName && it is MementoFile } as? MementoFile
            ?: throw AccountCommunicatorExceptions.FileItemDoesNotExistException()
    }

    /**
     * Same lookup, restricted to folders.
     */
    override suspend fun getFolder(parentFolder: MementoFolder, folderName: String): MementoFolder {
        assertIsLocalFileItem(parentFolder)
        return listFiles(parentFolder).singleOrNull { it.name == folderName && it is MementoFolder } as? MementoFolder
            ?: throw AccountCommunicatorExceptions.FileItemDoesNotExistException()
    }


    /**
     * Replaces the content of an existing file with newFileSize bytes from newData. When an
     * expected hash is given, it checks the written bytes against it. A missing file throws
     * FileNotFoundException with the path marked confidential, and the returned item is the input
     * with only its size changed.
     */
    override suspend fun updateFile(
        file: MementoFile,
        newData: SourceBytesTransferredAndControl,
        newFileSize: ULong,
        expectedSourceHashAndAlgorithm: FileHashAndAlgorithm?,
        uploadControl: UploadControl,
        progress: (ULong) -> Unit
    ): MementoFile {
        assertIsLocalFileItem(file)
        val path = Path.of(file.location.provideFileId())
        val localFile = File(path.absolutePathString())
        // Java file APIs count bytes in a signed Long, so sizes above Long.MAX_VALUE (2^63 − 1)
        // are refused up front.
        if (newFileSize > Long.MAX_VALUE.toULong()) {
            throw RuntimeException("Unsupported size")
        }

        if (!localFile.exists()) {
            throw FileNotFoundException("File does not exist: ${localFile.absolutePath.confidential()}")
        } else {
            try {
                // On an existing path, createNewFile returns false without changing the file. Only
                // if it throws is the file deleted and created again.
                localFile.createNewFile()
            } catch (e: Exception) {
                localFile.delete()
                localFile.createNewFile()
            }
        }
        var sentSoFar = 0.toULong()
        // Opened without append, so the old content is truncated to zero bytes here, before any
        // new byte arrives.
        val bufferedOutputStream = BufferedOutputStream(FileOutputStream(localFile))



        // Null when no expected hash is given or it has no algorithm factory; the handler then
        // only writes.
        val sourceHashAlgorithm = expectedSourceHashAndAlgorithm?.storageHashAlgorithmFactory?.provideAlgorithm()
        try {
            // Each chunk updates the hash before it is written, so the digest sees the same bytes,
            // in the same order, as the file.
            newData.transferSource.handleBytesReceived(newFileSize) { bytes ->
                sourceHashAlgorithm?.update(bytes.asUByteArray())
                bufferedOutputStream.write(bytes)
                sentSoFar += bytes.size.toULong()
            }
        } finally {
            // Closing in finally flushes the buffer and releases the file even when the source
            // throws. The exception then propagates and the hash check below is skipped.
            closeUploadStream(bufferedOutputStream)
        }
        val calculatedSourceHash = sourceHashAlgorithm?.finalize()

        // With no expected hash, both operands are null and contentEquals treats them as equal, so
        // the file is kept. On a mismatch the file is deleted, which also loses the old content
        // because it was truncated above.
        if (!(expectedSourceHashAndAlgorithm?.hash?.data contentEquals calculatedSourceHash)) {
            localFile.delete()
            throw SourceAndCalculatedHashesNotMatchingException()
        }

        return file.copy(
            size = newFileSize
        )
    }

    /**
     * Older upload path driven by SourceBytesTransferredAndControl. A non-null
     * uploadState.uploadUrl is read as the local path of a partial file to resume; otherwise the
     * target is name inside parent. Progress, the byte counter and the hash all continue from
     * uploadState.bytesTransferred and the saved hash state.
     */
    @Deprecated("New uploadFile is used")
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
        progress: suspend (ULong) -> Unit
    ): MementoFile {
        assertIsLocalFileItem(parent)

        if (fileSize > Long.MAX_VALUE.toULong()) {
            throw RuntimeException("Unsupported size")
        }

        val uri = uploadState.uploadUrl
        val localParentLocation = parent.location.provideFileId()
        // For a new upload, an existing target without overwrite throws FileAlreadyExistsException
        // here. This must happen before the stream below is opened, because opening it creates or
        // truncates the file. A resumed upload skips the check.
        val localFile = uri?.let { File(it) } ?: File("$localParentLocation/$name").apply {
            if(this.exists() && !overwrite) {
                throw FileAlreadyExistsException(this)
            }
        }
        // Append when resuming an upload that already has a target file
        val outputStream = withContext(Dispatchers.IO) { FileOutputStream(localFile, uri != null) }
        val bufferedOutputStream = BufferedOutputStream(outputStream)


        if (localFile.exists() && overwrite) {
            logger.debug("Overwriting")
        }

        // Both counters start at the resumed offset. For example, 4 MiB already written gives a
        // start of 4,194,304, so progress and the bytes still requested continue from there.
        val start = uploadState.bytesTransferred
        val sentSoFar = Ref.LongRef()
        sentSoFar.element = uploadState.bytesTransferred.toLong()

        val progressReporter = ProgressReporter(start, progress)

        val currentSourceHashState = uploadState.currentSourceHashState
        // When a saved hash state is present, it is handed to initializeWithSpecificHash so the
        // final digest also covers the bytes written before the pause.
        val sourceHashAlgorithm = expectedSourceHashAndAlgorithm?.storageHashAlgorithmFactory?.provideAlgorithm()
        if (currentSourceHashState != null) {
            sourceHashAlgorithm?.initializeWithSpecificHash(currentSourceHashState)
        }

        // Only a fresh upload runs UploadFileCreateCheck1, which returns an exception to throw or
        // null; a resume skips it.
        if(uri == null) {
            val exceptionCaught = withContext(Dispatchers.IO) { UploadFileCreateCheck1(localFile)() }
            if(exceptionCaught != null) {
                throw exceptionCaught
            }
        }

        // The same mutex, sentSoFar counter, hash algorithm and pause flag reach both uploadLocked
        // in the cancellation lambda and uploadChunk in the byte handler. The lambda is set, and
        // registerForResumeLambda called, before any byte is requested.
        val uploadMutex = Mutex()
        val stopUploadBecauseOfPause = Ref.BooleanRef()
        uploadControl.setCancellationLambda { uploadLocked(stopUploadBecauseOfPause, uploadMutex, sentSoFar, sourceHashAlgorithm, localFile) }
        registerForResumeLambda()

        try {
            // Asks only for the remaining bytes: a 10 MiB file with 4 MiB already written requests
            // 6 MiB.
            source.transferSource.handleBytesReceived(
                fileSize = fileSize - sentSoFar.element.toULong(),
                byteArrayHandler = { uploadChunk(uploadMutex, progressReporter, sentSoFar, sourceHashAlgorithm, bufferedOutputStream, it) }
            )
        } catch (e: CommonClientException.NetworkException) {
            // A network failure closes the stream and cancels through uploadControl. It then
            // becomes a TransferPausedException with networkFailureCausedPause set, and the
            // partial file stays on disk.
            withContext(Dispatchers.IO) { bufferedOutputStream.close() }
            uploadControl.cancelUpload()
            throw TransferPausedException(networkFailureCausedPause = true)
        }
        withContext(Dispatchers.IO) { bufferedOutputStream.close() }
        // The flag handed to uploadLocked decides the outcome. When it is set, the partial file is
        // kept and TransferPausedException is thrown without a hash check; otherwise the hash
        // check runs as in updateFile.
        if (stopUploadBecauseOfPause.element) {
            throw TransferPausedException()
        } else {
            val calculatedSourceHash = sourceHashAlgorithm?.finalize()

            if (!(expectedSourceHashAndAlgorithm?.hash?.data contentEquals calculatedSourceHash)) {
                localFile.delete()
                throw SourceAndCalculatedHashesNotMatchingException()
            }
        }

        // The returned item is built from the arguments, not reread from disk. lastTouched is the
        // current time and driveId comes from the parent.
        return MementoFile(
            storageControllerId = storageId,
            storageController = this,
            name = name,
            size = fileSize,
            null,
            location = LocalDriveFileLocation(
                driveId = parent.location.provideDriveId(),
                filePath = localFile.absolutePath,
                driveLocation = localFile.absolutePath
            ),
            parent = parent,
            lastTouched = Clock.System.now(),
            isHidden = localFile.isHidden
        )
    }


    /**
     * Current upload path: it resolves the target file, writes or appends from the snapshot's byte
     * offset, and feeds okioSource into UploadFileCollector before running UploadFileVerifier.
     * Resolution, the stream close and verification run under NonCancellable, so a cancellation
     * arriving during those steps does not cut them short.
     */
    override suspend fun uploadFile(
        parent: MementoFolder,
        name: String,
        fileSize: ULong,
        okioSource: OkioSimpleSource,
        overwrite: Boolean,
        expectedSourceHashAndAlgorithm: FileHashAndAlgorithm?,
        snapshotOfUploadState: SnapshotOfUploadState?,
        volatileUploadState: VolatileUploadState
    ) {
        logger.debug("FILE ACTION: Upload file ${name.confidential()}")
        assertIsLocalFileItem(parent)

        if (fileSize > Long.MAX_VALUE.toULong()) {
            throw RuntimeException("Unsupported size")
        }

        // resolveLocalFile returns the target file and a uri. A non-null uri marks a resume and
        // selects append mode below.
        val (localFile, uri) = withContext(NonCancellable) {
            resolveLocalFile(snapshotOfUploadState, parent, name, overwrite, volatileUploadState)
        }
        // Append when resuming an upload that already has a target file
        val outputStream = withContext(Dispatchers.IO) { FileOutputStream(localFile, uri != null) }
        val bufferedOutputStream = BufferedOutputStream(outputStream)


        if (localFile.exists() && overwrite) {
            logger.debug("Overwriting")
        }

        // Starts at the snapshot's byte count, or 0 for a new upload.
        val sentSoFar = Ref.LongRef()
        sentSoFar.element = (snapshotOfUploadState?.bytesTransferred ?: 0UL).toLong()
        // If the snapshot already covers the whole file, for example 8 MiB of 8 MiB, the stream is
        // closed and the method returns. It then neither reads the source nor runs
        // UploadFileVerifier.
        if (sentSoFar.element.toULong() == fileSize) {
            withContext(Dispatchers.IO) { bufferedOutputStream.close() }
            return
        }

        // Only a fresh upload runs UploadFileCreateCheck1. The stream is closed before its
        // exception is rethrown so the file handle does not stay open.
        if(uri == null) {
            val exceptionCaught = withContext(Dispatchers.IO) { UploadFileCreateCheck1(localFile)() }
            if(exceptionCaught != null) {
                withContext(Dispatchers.IO) { bufferedOutputStream.close() }
                throw exceptionCaught
            }
        }

        try {
            // The collector receives the stream, the shared sentSoFar counter and
            // volatileUploadState. DEFAULT_BUFFER_SIZE (2 MiB) is passed as the first argument of
            // handleBytesReceived.
            okioSource.handleBytesReceived(DEFAULT_BUFFER_SIZE.toULong(), byteArrayHandler = UploadFileCollector(bufferedOutputStream, sentSoFar, volatileUploadState)::invoke)
        } finally {
            // withContext throws at once in a cancelled coroutine. Adding NonCancellable lets the
            // flush and close still run after a cancellation.
            withContext(NonCancellable + Dispatchers.IO) { bufferedOutputStream.close() }
        }
        logger.debug("Upload done ${sentSoFar.element.toULong()}")

        // Reached only when the transfer returned normally. NonCancellable keeps a late
        // cancellation from interrupting the check against expectedSourceHashAndAlgorithm.
        withContext(NonCancellable) {
            UploadFileVerifier(volatileUploadState, expectedSourceHashAndAlgorithm, localFile)()

        }

    }



    /**
     * Older download path. It opens and positions the stream, starts copyWithProgress in the
     * transfer channel's own scope and returns at once, so bytes arrive through transferSource
     * while the caller holds the control.
     */
    @Deprecated("New getFileData is used")
    override suspend fun getFileData(
        file: MementoFile,
        startByte: ULong,
        progress: (FileTransferStep, ULong) -> Unit
    ): SourceBytesTransferredAndControl {
        assertIsLocalFileItem(file)
        val transfer = OkioTransferChannel(file.name)
        val path = Path.of(file.location.provideFileId())

        val buffer = ByteArray(LocalStorageController.DEFAULT_BUFFER_SIZE)
        val inputStream = withContext(Dispatchers.IO) { FileInputStream(path.toFile()) }
        withContext(Dispatchers.IO) { inputStream.skip(startByte.toLong()) }
        // readSoFar and stopDownload are shared with the launched copy; the control lambda reads
        // the first and sets the second.
        val readSoFar = Ref.LongRef()
        readSoFar.element = startByte.toLong()
        val stopDownload = Ref.BooleanRef()
        transfer.coroutineScope.launch {
            copyWithProgress(inputStream, buffer, transfer, readSoFar, stopDownload)
        }

        // Stopping sets the flag, cancels the channel and reports how far the copy got. A start of
        // 3 MiB plus 1 MiB copied reports 4,194,304 bytes.
        return SourceBytesTransferredAndControl(
            transferSource = transfer,
            control = OldTransferControl(
                controlLambda = {
                    logger.debug("Stopping download")
                    stopDownload.element = true
                    transfer.cancelTransfer()
                    BytesTransferred(
                        bytesTransferred = readSoFar.element.toULong()
                    )
                }
            )
        )
    }

    /**
     * Files go through File.delete and folders through deleteRecursively, which removes children
     * before the folder. A false result, such as for a file already gone, throws a
     * RuntimeException with the confidential path.
     */
    private fun permanentlyDelete(fileItem: MementoFileItem) {
        assertIsLocalFileItem(fileItem)
        val fileToDelete = File(fileItem.location.provideFileId())

        val deleted = if (fileItem is MementoFile) {
            fileToDelete.delete()
        } else {
            fileToDelete.deleteRecursively()
        }
        if(!deleted) {
            throw RuntimeException("File could not be deleted ${fileToDelete.absolutePath.confidential()}")
        }
    }

    /**
     * With permanentDelete the item skips the trash and goes to permanentlyDelete. Otherwise
     * FileUtils.moveToTrash sends it to the OS trash. An IOException there leads, on Linux, to a
     * hand-made copy in the user's trash folder and, on other systems, to a RuntimeException.
     */
    override suspend fun delete(fileItem: MementoFileItem, permanentDelete: Boolean) {
        if (permanentDelete) {
            permanentlyDelete(fileItem)
        } else {
            assertIsLocalFileItem(fileItem)
            val fileToDelete = File(fileItem.location.provideFileId())
            val deleted = try {
                val fileUtilsInstance = FileUtils.getInstance()
                // Only an IOException reaches the fallback; any other exception from moveToTrash
                // propagates unchanged.
                fileUtilsInstance.moveToTrash(*arrayOf(fileToDelete))
                true
            } catch (exception: java.io.IOException) {
                logger.warn(
                    "File utils couldn't move to trash, we'll make our own trash on linux otherwise fail!."
                )
                exception.printStackTrace()
                if (Platform.isLinux()) {
                    val userHomeFolder = System.getProperty("user.home")
                    val trashFolder = File("$userHomeFolder/.local/share/Trash/files/")
                    // Creates the trash files folder, and any missing parents, if absent.
                    trashFolder.mkdirs()
                    val fileToDeletePath = fileToDelete.toPath()
                    // The copy is named after the original plus a dash and the current epoch
                    // seconds, so report.pdf becomes report.pdf-<seconds>. A second item of the
                    // same name trashed within the same second replaces the first through
                    // REPLACE_EXISTING.
                    val trashPath = Path.of("${trashFolder.absolutePath}/${fileToDelete.name}-${Clock.System.now().epochSeconds}")
                    // For a folder, Files.copy creates only an empty directory, which the walk
                    // below fills. For a plain file this already copies the content, and the
                    // walk's single visitFile copies it again onto the same trash path.
                    Files.copy(
                        fileToDeletePath, trashPath, StandardCopyOption.REPLACE_EXISTING
                    )

                    // Copies the content of a folder into the trash copy
                    Files.walkFileTree(fileToDeletePath, object : SimpleFileVisitor<Path>() {
                        override fun preVisitDirectory(dir: Path, attrs: BasicFileAttributes): FileVisitResult {
                            // Mirrors each directory under the trash copy by its path relative to
                            // the original. The first call is for the original folder itself and
                            // targets trashPath, which already exists and which createDirectories
                            // accepts.
                            Files.createDirectories(trashPath.resolve(fileToDeletePath.relativize(dir)))
                            return FileVisitResult.CONTINUE
                        }

                        override fun visitFile(file: Path, attrs: BasicFileAttributes): FileVisitResult {
                            Files.copy(
                                file,
                                trashPath.resolve(fileToDeletePath.relativize(file)),
                                StandardCopyOption.REPLACE_EXISTING
                            )
                            return FileVisitResult.CONTINUE
                        }
                    })

                    // The original is removed only after the whole copy succeeded; an exception
                    // while copying leaves it in place.
                    fileToDelete.deleteRecursively()
                    true
                } else {
                    false
                }
            }
            if(!deleted) {
                throw RuntimeException("File could not be deleted ${fileToDelete.absolutePath.confidential()}")
            }
        }

    }

    /**
     * Copies one file or a whole folder tree into destinationFolder and returns the new or merged
     * top item. stopAtFileId is the top-level destination id, passed unchanged to every level.
     */
    private suspend fun recursiveCopy(
        sourceFileItem: MementoFileItem,
        destinationFolder: MementoFolder,
        stopAtFileId: String,
        newName: String? = null,
        overwrite: Boolean = false,
        modificationsToApply: Set<ModifyDuringTransfer> = emptySet()
    ): MementoFileItem {
        val sourceId = sourceFileItem.location.provideFileId()
        // A modification applies only when exactly one entry in modificationsToApply has this
        // item's file id; none or several leave it null.
        val modifyDuringTransfer = modificationsToApply.singleOrNull { it.fileItem.location.provideFileId() == sourceFileItem.location.provideFileId() }
        // Throws when a name comes from both the argument and the modification.
        if (newName != null && modifyDuringTransfer?.newName != null) {
            throw RuntimeException("Both newName and modifyDuringTransfer.newName are present")
        }
        val name = FileItemTransferUtil.determineName(
            originalName = sourceFileItem.name,
            functionSuppliedNewName = newName,
            modificationSuppliedName = modifyDuringTransfer?.newName,
            additionalExtension = sourceFileItem.location.additionalExportExtension()
        )
        // Overwrite holds when either the argument or the matching modification asks for it.
        val overwrite = overwrite || (modifyDuringTransfer?.overwrite ?: false)



        return when (sourceFileItem) {
            is MementoFile -> {
                val sourceJvmFile = File(sourceFileItem.location.provideFileId())
                val targetJvmFile = File(
                    destinationFolder.location.provideFileId(),
                    name
                )
                logger.debug("Copied FILE $sourceJvmFile to $targetJvmFile")
                // File.copyTo creates missing parent directories. It throws
                // FileAlreadyExistsException when the target exists and overwrite is false.
                sourceJvmFile.copyTo(target = targetJvmFile, overwrite = overwrite).toMementoFile(destinationFolder)
            }
            is MementoFolder -> {
                // An existing subfolder with exactly this name is reused, so its contents merge
                // with the copied ones. Only when none exists is a folder created through
                // createFolder, which also runs the name checks.
                val potentialMergeFolder = destinationFolder.listFileItems().filterIsInstance<MementoFolder>().singleOrNull { it.name == name }
                val newDestinationOrMergeFolder = potentialMergeFolder ?: createFolder(name, destinationFolder)
                sourceFileItem.listFileItems().forEach {
                    when (it) {
                        is MementoFile -> {
                            // Child files go back through copyFileItem with no new name and
                            // overwrite false. An existing child of the same name therefore throws
                            // unless a modification for that child sets overwrite.
                            copyFileItem(it, newDestinationOrMergeFolder, newName = null, overwrite = false, modificationsToApply = modificationsToApply, progress = {})
                        }
                        is MementoFolder -> {
                            // Subfolders are skipped only while the folder being copied is the
                            // top-level destination itself. This stops a copy into its own subtree
                            // from walking into the folder it just created. Copying /x/a into
                            // /x/a/b: when /x/a/b is reached as a source, its files are copied but
                            // its subfolders, including the new /x/a/b/a, are not.
                            if (sourceId != stopAtFileId) {
                                recursiveCopy(
                                    sourceFileItem = it,
                                    destinationFolder = newDestinationOrMergeFolder,
                                    stopAtFileId = stopAtFileId,
                                    overwrite = false,
                                    modificationsToApply = modificationsToApply
                                )
                            }
                        }
                    }
                }
                // Returns the folder that received the contents, which is the pre-existing one in
                // the merge case.
                return newDestinationOrMergeFolder
            }
        }
    }

    

    /**
     * Entry point for copies. It checks that both items are local and makes the destination the
     * stop point for the recursion.
     */
    override suspend fun copyFileItem(
        sourceFileItem: MementoFileItem,
        destinationFolder: MementoFolder,
        newName: String?,
        overwrite: Boolean,
        modificationsToApply: Set<ModifyDuringTransfer>,
        progress: suspend (ULong) -> Unit
    ): MementoFileItem {
        assertIsLocalFileItem(sourceFileItem)
        assertIsLocalFileItem(destinationFolder)

            return recursiveCopy(
                sourceFileItem = sourceFileItem,
                destinationFolder = destinationFolder,
                stopAtFileId = destinationFolder.location.provideFileId(),
                newName = newName,
                overwrite = overwrite,
                modificationsToApply = modificationsToApply
            )
    }

    /**
     * Same walk as recursiveCopy, except that files are moved and each source folder is removed
     * after its children.
     */
    private suspend fun recursiveMove(
        sourceFileItem: MementoFileItem,
        destinationFolder: MementoFolder,
        stopAtFileId: String,
        newName: String? = null,
        overwrite: Boolean = false,
        modificationsToApply: Set<ModifyDuringTransfer> = emptySet()
    ): MementoFileItem {
        val sourceId = sourceFileItem.location.provideFileId()
        val modifyDuringTransfer = modificationsToApply.singleOrNull { it.fileItem.location.provideFileId() == sourceFileItem.location.provideFileId() }
        if (newName != null && modifyDuringTransfer?.newName != null) {
            throw RuntimeException("Both newName and modifyDuringTransfer.newName are present")
        }
        val name = FileItemTransferUtil.determineName(
            originalName = sourceFileItem.name,
            functionSuppliedNewName = newName,
            modificationSuppliedName = modifyDuringTransfer?.newName,
            additionalExtension = sourceFileItem.location.additionalExportExtension()
        )
        val overwrite = overwrite || (modifyDuringTransfer?.overwrite ?: false)


        return when (sourceFileItem) {
            is MementoFile -> {
                val sourceJvmFile = File(sourceFileItem.location.provideFileId())
                val targetJvmFile = File(
                    destinationFolder.location.provideFileId(),
                    name
                )
                logger.debug("Moved FILE $sourceJvmFile to $targetJvmFile")
                // With overwrite, REPLACE_EXISTING lets Files.move replace an existing target.
                // Without it, an existing target makes Files.move throw
                // FileAlreadyExistsException.
                if (overwrite) {
                    Files.move(sourceJvmFile.toPath(), targetJvmFile.toPath(), StandardCopyOption.REPLACE_EXISTING)
                } else {
                    Files.move(sourceJvmFile.toPath(), targetJvmFile.toPath())
                }


                // Maps the moved file at its new path, so the result carries the target location
                // and the destination parent.
                targetJvmFile.toMementoFile(destinationFolder)
            }
            is MementoFolder -> {
                // Same merge rule as the copy: an existing same-named folder is reused, otherwise
                // createFolder runs with its name checks.
                val potentialMergeFolder = destinationFolder.listFileItems().filterIsInstance<MementoFolder>().singleOrNull { it.name == name }
                val destinationOrMergeFolder = if (potentialMergeFolder != null) {
                    potentialMergeFolder
                } else {
                    createFolder(name, destinationFolder)
                }
                sourceFileItem.listFileItems().forEach {
                    when (it) {
                        is MementoFile -> {
                            // Child files recurse through moveFileItem with overwrite false.
                            // Same-named files in a merge target therefore throw unless a
                            // modification sets overwrite.
                            moveFileItem(it, destinationOrMergeFolder, newName = null, overwrite = false, modificationsToApply = modificationsToApply, progress = {})
                        }
                        is MementoFolder -> {
                            // Same guard as the copy: while the folder being moved is the
                            // destination itself, its subfolders are not moved, so the moved tree
                            // is not entered again.
                            if (sourceId != stopAtFileId) {
                                recursiveMove(
                                    sourceFileItem = it,
                                    destinationFolder = destinationOrMergeFolder,
                                    stopAtFileId = stopAtFileId,
                                    overwrite = false,
                                    modificationsToApply = modificationsToApply
                                )
                            }
                        }
                    }
                }
                // Runs only after the children were moved. Folder deletion is recursive, so
                // anything still inside goes with it. A folder that contains the destination is
                // kept.
                if (!Path.of(stopAtFileId).startsWith(Path.of(sourceId))) {
                    // Deleted through permanentlyDelete, bypassing the trash.
                    permanentlyDelete(sourceFileItem)
                }
                // The caller gets the folder that now holds the contents.
                return destinationOrMergeFolder
            }
        }
    }

    /**
     * Entry point for moves, with the same checks and stop point as copyFileItem.
     */
    override suspend fun moveFileItem(
        sourceFileItem: MementoFileItem,
        destinationFolder: MementoFolder,
        newName: String?,
        overwrite: Boolean,
        modificationsToApply: Set<ModifyDuringTransfer>,
        progress: suspend (ULong) -> Unit
    ): MementoFileItem {
        assertIsLocalFileItem(sourceFileItem)
        assertIsLocalFileItem((destinationFolder))

            return recursiveMove(
                sourceFileItem = sourceFileItem,
                destinationFolder = destinationFolder,
                stopAtFileId = destinationFolder.location.provideFileId(),
                newName = newName,
                overwrite = overwrite,
                modificationsToApply = modificationsToApply
            )
    }



    /**
     * Checks newName against the parent's contents, passing the item itself as source, before
     * anything moves. An item without a parent, such as a drive root, makes fileItem.parent!!
     * throw a NullPointerException.
     */
    override suspend fun rename(fileItem: MementoFileItem, newName: String): MementoFileItem {
        assertIsLocalFileItem(fileItem)
        checkIfCreateOrRenameIsPossible(newName, fileItem.parent!!, fileItem)

        val sourcePath = Path.of(fileItem.location.provideFileId())
        // Files.move without REPLACE_EXISTING renames within the same directory, and throws if a
        // sibling named newName already exists.
        val newPath = Files.move(sourcePath, sourcePath.resolveSibling(newName))
        if (!newPath.toFile().exists()) {
            throw RuntimeException("Move failed for file: ${sourcePath.absolutePathString().confidential()}")
        }
        val renamedFile = newPath.toFile()
        // Maps the renamed path back to the same kind of item under the same parent.
        return when (fileItem) {
            is MementoFolder -> renamedFile.toMementoFolder(fileItem.parent)
            is MementoFile -> renamedFile.toMementoFile(fileItem.parent)
        }
    }

    /**
     * Gathers source-side problems first and returns them alone when any exist. Only a clean
     * source set is checked against targetFolder through DefaultCheckers.transferProblems. Every
     * item must carry a storageController, or the !! throws.
     */
    override suspend fun checkIfTransferIsPossible(
        sourceSet: Set<MementoFileItem>,
        targetFolder: MementoFolder,
        isCopy: Boolean
    ): List<FileOperationProblem> {
        val sourceFileProblems = mutableListOf<FileOperationProblem>()
        val transferFileProblems = mutableListOf<FileOperationProblem>()
        val firstLevelDuplicates = DefaultCheckers.checkLevelForDuplicates(sourceSet)
        val firstLevelSameNameDifferentCapitalisation = DefaultCheckers.checkLevelForCapitalisation(sourceSet)
        val subtreeList = mutableListOf<MementoFolderWithFullSubtree>()

        val storageInfo1 = getStorageInfo()
        // Equals the usable space of this drive, since getStorageInfo computes usedSize as total
        // minus usable.
        val targetSpaceSize = storageInfo1.totalSize - storageInfo1.usedSize
        // Sum of file sizes and subtree sizes over the whole source set, compared with the free
        // space after the loop.
        var sourceSize = 0UL
        val currentOperatingSystem = jvmOperatingSystem
        sourceSet.forEach { item ->
            val sourceController = item.storageController!!
            when (item) {
                is MementoFile -> {
                    sourceSize += item.size
                    // when picks the first matching branch. A file from
                    // DropboxRemoteStorageController or GoogleRemoteStorageController gets its own
                    // name checked against this OS's rules. The other listed controllers add no
                    // problem, and any unlisted controller throws.
                    when (sourceController) {
                        is DropboxRemoteStorageController, is GoogleRemoteStorageController -> {
                            val fileNameProblems = NamingRules.nameRuleChecker.namingProblemsSingle(item.name, item)
                            sourceFileProblems.addAll(fileNameProblems)
                        }

                        is LocalStorageController, is OneDriveRemoteStorageController, is DropboxRemoteStorageController, is FakeStorageController -> {
                        }

                        else -> {
                            throw RuntimeException("Unexpected controller $sourceController")
                        }
                    }
                }
                is MementoFolder -> {
                    // Every folder loads its full subtree through its own controller, and the
                    // subtree is kept in subtreeList for the later transfer check.
                    val fullSubtree = sourceController.loadFullSubtree(item)
                    subtreeList += fullSubtree
                    when (sourceController) {
                        is LocalStorageController, is OneDriveRemoteStorageController, is FakeStorageController -> {
                        }

                        is GoogleRemoteStorageController -> {
                            val sourceDuplicates = DefaultCheckers.checkForSourceDuplicates(fullSubtree)
                            // For GoogleRemoteStorageController sources, duplicate names in the
                            // subtree are always reported, but names differing only in case are
                            // reported only when this host runs Windows. Only the top folder's own
                            // name goes through the naming rules.
                            val sameNameDifferentCapitalisation = when(currentOperatingSystem) {
                                JvmOperatingSystem.WINDOWS -> DefaultCheckers.checkForCapitalisation(fullSubtree)
                                else -> emptyList()
                            }
                            val fileNameProblems = NamingRules.nameRuleChecker.namingProblemsSingle(item.name, item)

                            sourceFileProblems.addAll(sourceDuplicates)
                            sourceFileProblems.addAll(sameNameDifferentCapitalisation)
                            sourceFileProblems.addAll(fileNameProblems)
                        }

                        is DropboxRemoteStorageController -> {
                            // For DropboxRemoteStorageController sources, the naming rules run
                            // over the whole subtree.
                            val fileNameProblems = NamingRules.nameRuleChecker.namingProblems(fullSubtree)
                            sourceFileProblems.addAll(fileNameProblems)
                        }
                        else -> {
                            throw RuntimeException("Unexpected controller $sourceController")
                        }
                    }
                    val levelSize = DefaultCheckers.calculateSize(fullSubtree)
                    sourceSize += levelSize
                }
            }
        }
        val notEnoughDiscSpace = DefaultCheckers.checkIfSpaceIsSufficient(sourceSize, targetSpaceSize)

        // Result order: per-item naming and subtree problems, then missing space, then first-level
        // duplicates and case clashes.
        sourceFileProblems.addAll(notEnoughDiscSpace)
        sourceFileProblems.addAll(firstLevelDuplicates)
        sourceFileProblems.addAll(firstLevelSameNameDifferentCapitalisation)
        // The early return keeps target checks from running on a set with source problems;
        // transferFileProblems is still empty at that point.
        if (sourceFileProblems.isNotEmpty()) {
            return sourceFileProblems + transferFileProblems
        }




        transferFileProblems.addAll(
            DefaultCheckers.transferProblems(sourceSet, subtreeList, targetFolder)
        )


        return sourceFileProblems + transferFileProblems
    }

    /**
     * Throws instead of returning problems, and naming problems win when both kinds are present.
     * parent must be a MementoFolder, or the cast throws ClassCastException.
     */
    override suspend fun checkIfCreateOrRenameIsPossible(name: String, parent: MementoFileItem, source: MementoFileItem?) {
        val fileNameProblems = NamingRules.nameRuleChecker.namingProblemsSingle(name, parent)
        val ignoreCase = when(jvmOperatingSystem) {
            // Windows and Mac compare names with ignoreCase and Linux does not. A new Report.txt
            // therefore clashes with an existing report.txt on the first two only.
            JvmOperatingSystem.WINDOWS,
            JvmOperatingSystem.MAC -> true
            JvmOperatingSystem.LINUX -> false
        }
        // source is null when creating and is the item itself when renaming.
        val fileUniquenessProblem = NamingRules.nameRuleChecker.fileNameIsUnique(name, parent as MementoFolder, source, ignoreCase)

        if (fileNameProblems.isNotEmpty()) {
            throw FileNameProblemException(fileNameProblems)
        }
        if (fileUniquenessProblem != null) {
            throw NameNotUniqueException(name, listOf(fileUniquenessProblem))
        }
    }

    override suspend fun loadFullSubtree(source: MementoFolder): MementoFolderWithFullSubtree {
        return defaultLoadFullSubtree(source)
    }

    /**
     * Requires an existing directory; a missing path or a regular file throws with the
     * confidential name and path.
     */
    fun File.toMementoFolder(parent: MementoFolder?): MementoFolder {
        return if (this.isDirectory) {
            getMementoFileFromJvmFile(this, parent) as MementoFolder
        } else {
            throw RuntimeException("Not a folder: ${this.name.confidential()} ${this.absolutePath.confidential()}")
        }
    }

    /**
     * Requires a regular file; a directory or a missing path throws.
     */
    fun File.toMementoFile(parent: MementoFolder?): MementoFile {
        return if (this.isFile) {
            getMementoFileFromJvmFile(this, parent) as MementoFile
        } else {
            throw RuntimeException("Not a file: ${this.name.confidential()}")
        }
    }

    /**
     * Builds a MementoFile for a regular file and a MementoFolder for anything else. A File with
     * no parentFile, such as a file-system root, becomes a parentless folder whatever parent was
     * passed. Every item gets the personal root path as its driveId.
     */
    internal fun getMementoFileFromJvmFile(jvmFile: File, parent: MementoFolder?): MementoFileItem {
        if (!jvmFile.exists()) {
            throw RuntimeException("File does not exist")
        }
        // runBlocking lets this non-suspending function call the suspending getPersonalRootFolder,
        // blocking the calling thread until it returns.
        val driveId = runBlocking { getPersonalRootFolder().name }
        return with(jvmFile) {
            if (parentFile != null) {
                if (isFile) {
                    MementoFile(
                        storageControllerId = storageId,
                        storageController = this@LocalStorageController,
                        name = name,
                        size = length().toULong(),
                        null,
                        location = LocalDriveFileLocation(
                            driveId = driveId,
                            filePath = absolutePath,
                            driveLocation = absolutePath
                        ),
                        parent = parent,
                        lastTouched = Instant.fromEpochMilliseconds(jvmFile.lastModified()),
                        isHidden = jvmFile.isHidden
                    )
                } else {
                    MementoFolder(
                        storageControllerId = storageId,
                        storageController = this@LocalStorageController,
                        name = name,
                        location = LocalDriveFileLocation(
                            driveId = driveId,
                            filePath = absolutePath,
                            driveLocation = absolutePath
                        ),
                        parent = parent,
                        lastTouched = Instant.fromEpochMilliseconds(jvmFile.lastModified()),
                        isHidden = jvmFile.isHidden
                    )
                }
            } else {
                //This is drive, but to make navigation work, we'll make root of the drive MementoFolder
                MementoFolder(
                    storageControllerId = storageId,
                    storageController = this@LocalStorageController,
                    name = name,
                    location = LocalDriveFileLocation(
                        driveId = driveId,
                        filePath = absolutePath,
                        driveLocation = absolutePath
                    ),
                    parent = null,
                    lastTouched = Instant.fromEpochMilliseconds(jvmFile.lastModified()),
                    isHidden = jvmFile.isHidden
                )
            }
        }
    }

    /**
     * Returns the ancestors of fileItem from the file-system root down to its direct parent, each
     * linked to the one before it; the item itself is not included. For /a/b/c.txt the result is
     * /, /a, /a/b. An item directly under the root yields only the root, and the root itself
     * yields an empty list.
     */
    suspend fun getFileItemParents(fileItem: MementoFileItem): List<MementoFolder> {
        val driveId = runBlocking { getPersonalRootFolder().name }
        val parents = mutableListOf<MementoFolder>()
        // Collects the item and its ancestors below the root, child first, so removing from the
        // end later walks back down from the top.
        val files = ArrayDeque<File>()
        val file = File(fileItem.location.provideFileId())
        var temp: File? = file
        lateinit var parent: MementoFolder
        do {
            files.addLast(temp!!)
            temp = temp.parentFile
            // The ancestor whose own parentFile is null is the root. It becomes a parentless
            // folder and the first list entry, and the loop stops there.
            if (temp != null && temp.parentFile == null) {
                parent = MementoFolder(
                    storageControllerId = storageId,
                    storageController = this,
                    name = temp.name,
                    location = LocalDriveFileLocation(
                        driveId = driveId,
                        filePath = temp.absolutePath,
                        driveLocation = temp.absolutePath
                    ),
                    parent = null,
                    lastTouched = Instant.fromEpochMilliseconds(temp.lastModified()),
                    isHidden = temp.isHidden
                )
                parents.add(parent)
            }
        } while (temp != null && temp.parentFile != null)
        // Stops before the last remaining element, the item itself. Each popped directory becomes
        // a folder whose parent is the one built just before it.
        while (files.size > 1) {
            val tempFile = files.removeLast()
            val tempMementoItem = tempFile.toMementoFolder(parent)
            parent = tempMementoItem
            parents.add(parent)
        }
        return parents
    }

    /**
     * channelFlow is cold, so nothing is searched until the flow is collected, and each collection
     * runs searchLocal again with this controller and query.
     */
    override suspend fun search(startingPath: String?, query: String): Flow<MementoSearchResult> {
        return channelFlow {
            searchLocal(startingPath, this@LocalStorageController, query)
        }
    }

    /**
     * Reads creation and modification times from BasicFileAttributes on the IO dispatcher, and
     * FileTime.toString() gives ISO-8601 text that Instant.parse reads. path is the parent
     * directory's absolute path, or null for a root, and fileType comes from
     * FileExtensionHelper.getFileType(item).
     */
    override suspend fun getItemMetadata(item: MementoFileItem): FileItemMetadata {
        val path = Path.of(item.location.provideFileId())
        val metadata = withContext(Dispatchers.IO) { Files.readAttributes(path, BasicFileAttributes::class.java) }
        val contentType = withContext(Dispatchers.IO) { Files.probeContentType(path) }
        return if (Files.exists(path)) {
            FileItemMetadata(
                name = item.name,
                path = path.parent?.absolutePathString(),
                dateCrated = Instant.parse(metadata.creationTime().toString()),
                lastModified = Instant.parse(metadata.lastModifiedTime().toString()),
                fileType = FileExtensionHelper.getFileType(item),

            )
        } else {
            throw RuntimeException("Item does not exist.")
        }
    }

    /**
     * Read-only alias for localDrive.
     */
    val drive: LocalDrive
        get() = localDrive




}
