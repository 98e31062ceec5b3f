/*
 * Implements RemoteStorageController for Dropbox. Every call ends in post, which adds the
 * account's bearer token, sends to an RPC or content route, and turns a failed status into an
 * exception through failure. Listing, metadata and search decode Dropbox metadata into
 * MementoFolder and MementoFile with toItem, and folderAt builds parent folders from paths alone.
 * Both upload forms go through uploadInSession, which starts or resumes a session, appends
 * buffered chunks and finishes with a commit; verify then compares content hashes and deletes a
 * file that does not match. Downloads stream the body from a range offset, and copy and move go
 * through relocate, which merges folders item by item when needed.
 */
package com.evrinor.memento.common.components

import com.evrinor.common.client.components.platformDependentHttpClient
import com.evrinor.common.model.AuthorizationAndRefreshToken
import com.evrinor.memento.common.components.AccountCommunicatorExceptions.FileItemAlreadyExistsException
import com.evrinor.memento.common.components.AccountCommunicatorExceptions.FileItemDoesNotExistException
import com.evrinor.memento.common.components.dropbox.Commit
import com.evrinor.memento.common.components.dropbox.Cursor
import com.evrinor.memento.common.components.dropbox.DropboxListFolderResponse
import com.evrinor.memento.common.components.dropbox.DropboxSearchMetadata.Metadata
import com.evrinor.memento.common.components.dropbox.DropboxSearchRequest
import com.evrinor.memento.common.components.dropbox.DropboxSearchResponse
import com.evrinor.memento.common.components.dropbox.DropboxSpaceUsage
import com.evrinor.memento.common.components.dropbox.SearchOptions
import com.evrinor.memento.common.components.dropbox.error.DropboxErrorResponse
import com.evrinor.memento.common.components.dropbox.thumbnail.DropboxThumbnailRequest
import com.evrinor.memento.common.components.dropbox.thumbnail.Resource
import com.evrinor.memento.common.components.file_validation.DefaultCheckers
import com.evrinor.memento.common.components.file_validation.FileOperationProblem
import com.evrinor.memento.common.components.file_validation.NameRuleChecker
import com.evrinor.memento.common.components.file_validation.SupportedPlatforms
import com.evrinor.memento.common.model.DropboxHashAlgorithm
import com.evrinor.memento.common.model.DropboxHashAlgorithmFactory
import com.evrinor.memento.common.model.FileHashAndAlgorithm
import com.evrinor.memento.common.model.HashHolder
import com.evrinor.memento.common.model.MementoFileHash
import com.evrinor.memento.common.model.RunningHash
import com.evrinor.memento.common.model.SourceAndCalculatedHashesNotMatchingException
import com.evrinor.memento.common.model.files.DropboxFileLocation
import com.evrinor.memento.common.model.files.FileItemMetadata
import com.evrinor.memento.common.model.files.FileTransferStep
import com.evrinor.memento.common.model.files.FileType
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
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.ServerResponseException
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.header
import io.ktor.client.request.preparePost
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsChannel
import io.ktor.client.statement.bodyAsText
import io.ktor.client.statement.readBytes
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.content.ByteArrayContent
import io.ktor.http.content.TextContent
import io.ktor.http.isSuccess
import java.io.ByteArrayOutputStream
import java.util.Base64
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.datetime.Instant
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.put
import localConfig.LocalConfig

/**
 * A Dropbox account, over Dropbox's HTTP API v2 with the account's token from the provider's
 * record. Items are known by their paths; the root is the empty path. A token Dropbox refuses
 * surfaces as InvalidToken, a missing item as FileItemDoesNotExistException and a taken name as
 * FileItemAlreadyExistsException.
 */
class DropboxRemoteStorageController(
    override val storageId: String,
    json: Json,
    private val remoteStorageProvider: RemoteStorageProvider,
) : RemoteStorageController {

    /**
     * Dropbox's names: those Windows allows, since every Dropbox client must be able to sync them,
     * and none of the names Dropbox never syncs (matched ignoring case, as on Windows).
     */
    object NamingRules {
        /**
         * Characters refused anywhere in a name, as on Windows.
         */
        val forbiddenCharacters: List<String> = listOf("<", ">", ":", "\"", "/", "\\", "|", "?", "*")
        /**
         * Passed to the checker as characters a name may not end with, such as the final dot of
         * "notes.".
         */
        val forbiddenEndingCharacters: List<String> = listOf(" ", ".")
        /**
         * Listed in lowercase, so a comparison that ignores case also matches "Thumbs.db".
         */
        val ignoredNames: List<String> = listOf("desktop.ini", "thumbs.db", ".ds_store", "icon\r", ".dropbox", ".dropbox.attr")

        /**
         * The one checker behind the name checks of this controller, in transfers, creation and
         * renaming.
         */
        val nameRuleChecker: NameRuleChecker = NameRuleChecker(forbiddenCharacters, forbiddenEndingCharacters, ignoredNames, SupportedPlatforms.WINDOWS)
    }

    companion object {
        /**
         * Bytes sent by each append of an upload session.
         */
        const val CHUNK_SIZE = 8 * 1024 * 1024
        /**
         * The most bytes one download read fills, 1 MiB; this is separate from the upload chunk
         * size.
         */
        private const val DOWNLOAD_BUFFER_SIZE = 1024 * 1024

        /**
         * Read anew on each access, so a LocalConfig setting redirects the RPC routes; otherwise
         * Dropbox's public API host is used.
         */
        val apiAddress: String
            get() = LocalConfig.setting("dropboxApiAddress") ?: "https://api.dropboxapi.com"
        /**
         * The same applies to the content host used by downloads, thumbnails and upload sessions.
         */
        val contentAddress: String
            get() = LocalConfig.setting("dropboxContentAddress") ?: "https://content.dropboxapi.com"
    }

    // Dropbox answers with more fields than are read, and takes an absent optional argument but not
    // a null one.
    private val json = Json(json) {
        ignoreUnknownKeys = true
        explicitNulls = false
        // Default values of request classes are sent, so a field left at its default still reaches
        // Dropbox.
        encodeDefaults = true
    }
    /**
     * One client per controller, used by every request through post.
     */
    private val httpClient = platformDependentHttpClient { }

    /**
     * The path used in every request is what the item's location gives as its file id.
     */
    private val MementoFileItem.path: String
        get() = location.provideFileId()

    /**
     * Joins with a slash: "/a" and "x" give "/a/x", and the root "" gives "/x".
     */
    private fun MementoFolder.child(name: String) = "$path/$name"

    /**
     * get_space_usage takes no argument, so no body is sent. The display name and user id come
     * from the provider's record, which is read on each call.
     */
    override suspend fun getStorageInfo(): MementoStorageInformation {
        val usage: DropboxSpaceUsage = rpc("users/get_space_usage", null)
        val record = remoteStorageProvider.getCurrentRecordForStorageController(storageId)
        val total = usage.allocation.allocated.toULong()
        val used = usage.used.toULong()
        // Free space cannot go negative: with 2000 bytes allocated and 2500 used, freeSize is 0.
        return MementoStorageInformation(
            displayName = record.remoteStorageMementoName,
            driveType = SupportedStorageProviderType.DROPBOX,
            totalSize = total,
            freeSize = if (total > used) total - used else 0u,
            usedSize = used,
            emailId = record.remoteStorageUserId
        )
    }

    /**
     * A Dropbox account has one drive here, and its empty id stands for the root path.
     */
    override suspend fun getDriveList(): List<MementoDrive> =
        listOf(MementoDrive(this, SupportedStorageProviderType.DROPBOX.presentableName, ""))

    override suspend fun getPersonalRootFolder(): MementoFolder = folderAt("")

    override suspend fun getRootFolder(mementoDrive: MementoDrive): MementoFolder = folderAt("")

    /**
     * The shared folders and files of the root: those another user shared, and those shared by this
     * account.
     */
    override suspend fun getSharedRootFolder(): MementoSharedRoot =
        MementoSharedRoot(listFiles(folderAt("")).filter { it.isShared })

    /**
     * One listing of the folder's direct entries across all pages, each made an item under this
     * folder.
     */
    override suspend fun listFiles(folder: MementoFolder): List<MementoFileItem> =
        listFolder(folder.path, recursive = false).map { it.toItem(folder) }

    /**
     * Dropbox folders are not watched: they are listed again when the user refreshes them.
     */
    override suspend fun watchFolderForChanges(folder: MementoFolder, onChange: suspend () -> Unit) {
    }

    override suspend fun stopWatchingFolderForChanges(folder: MementoFolder) {
    }

    override suspend fun getThumbnailLink(file: MementoFile): String? {
        // Only images get a thumbnail; every other type returns null without a request.
        if (FileExtensionHelper.getFileType(file) != FileType.IMAGE) {
            return null
        }
        // Asks for a JPEG that fits within 256 by 256 pixels. The arguments travel in the
        // Dropbox-API-Arg header, and the body comes back as raw image bytes.
        val request = DropboxThumbnailRequest(format = "jpeg", mode = "bestfit", resource = Resource(file.path, "path"), size = "w256h256")
        val image = post("$contentAddress/2/files/get_thumbnail_v2", apiArg = json.encodeToJsonElement(request)) { it.readBytes() }
        // Dropbox gives the thumbnail itself, not a link to it.
        return "data:image/jpeg;base64," + Base64.getEncoder().encodeToString(image)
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
        progress: suspend (ULong) -> Unit
    ): MementoFile = uploadFromTransferSource(parent.child(name), parent, overwrite, source, fileSize, uploadState, expectedSourceHashAndAlgorithm, uploadControl, registerForResumeLambda, progress)

    /**
     * Name rules are checked before the request. With autorename off, a taken name fails as a
     * conflict, which failure turns into FileItemAlreadyExistsException instead of a new name.
     */
    override suspend fun createFolder(name: String, parentFolder: MementoFolder): MementoFolder {
        checkIfCreateOrRenameIsPossible(name, parentFolder, null)
        return rpc<JsonObject>("files/create_folder_v2", buildJsonObject { put("path", parentFolder.child(name)); put("autorename", false) })
            .metadata().toItem(parentFolder) as MementoFolder
    }

    /**
     * An entry of the other kind is treated like a missing one. A path Dropbox does not know
     * already throws from the request.
     */
    override suspend fun getFile(parentFolder: MementoFolder, fileName: String): MementoFile =
        metadata(parentFolder.child(fileName)).takeIf { it.tag == "file" }?.toItem(parentFolder) as MementoFile?
            ?: throw FileItemDoesNotExistException(fileName)

    override suspend fun getFileData(file: MementoFile, startByte: ULong, progress: (FileTransferStep, ULong) -> Unit): SourceBytesTransferredAndControl {
        // Bytes pass through an OkioTransferChannel that the caller reads from the returned
        // control.
        val channel = OkioTransferChannel(file.name)
        // received starts at startByte, so progress and the resume offset count the whole file:
        // resuming at 1000 and receiving 500 reports 1500.
        var received = startByte
        progress(FileTransferStep.GETTING_DOWNLOAD_STREAM, received)
        // The download runs in the channel's scope, so this method returns before the first byte
        // arrives.
        val job = channel.coroutineScope.launch {
            download(file, startByte) { bytes, size ->
                channel.writeData(bytes, 0, size)
                received += size.toULong()
                progress(FileTransferStep.DOWNLOADING, received)
            }
        }
        // The control stops the download and tells where a later one resumes.
        return SourceBytesTransferredAndControl(channel, OldTransferControl {
            job.cancel()
            channel.cancelTransfer()
            BytesTransferred(received)
        })
    }

    override suspend fun getFolder(parentFolder: MementoFolder, folderName: String): MementoFolder =
        metadata(parentFolder.child(folderName)).takeIf { it.tag == "folder" }?.toItem(parentFolder) as MementoFolder?
            ?: throw FileItemDoesNotExistException(folderName)

    /**
     * Always overwrites the file's own path and starts from an empty state, so no session is
     * resumed and nothing is registered for resuming.
     */
    override suspend fun updateFile(
        file: MementoFile,
        newData: SourceBytesTransferredAndControl,
        newFileSize: ULong,
        expectedSourceHashAndAlgorithm: FileHashAndAlgorithm?,
        uploadControl: UploadControl,
        progress: (ULong) -> Unit
    ): MementoFile = uploadFromTransferSource(file.path, file.parent, true, newData, newFileSize, BytesTransferredAndHash(0u), expectedSourceHashAndAlgorithm, uploadControl, {}, progress)

    /**
     * Dropbox keeps a deleted item restorable for a while; deleting it for good is for team
     * accounts only, so permanentDelete deletes the same way.
     */
    override suspend fun delete(fileItem: MementoFileItem, permanentDelete: Boolean) {
        // Only the path is sent; Dropbox deletes a folder together with its content.
        rpc<JsonObject>("files/delete_v2", buildJsonObject { put("path", fileItem.path) })
    }

    /**
     * Same as moveFileItem except for the route. relocate decides between one server call and an
     * item-by-item merge.
     */
    override suspend fun copyFileItem(
        sourceFileItem: MementoFileItem,
        destinationFolder: MementoFolder,
        newName: String?,
        overwrite: Boolean,
        modificationsToApply: Set<ModifyDuringTransfer>,
        progress: suspend (ULong) -> Unit
    ): MementoFileItem = relocate("files/copy_v2", sourceFileItem, destinationFolder, newName, overwrite, modificationsToApply)

    override suspend fun moveFileItem(
        sourceFileItem: MementoFileItem,
        destinationFolder: MementoFolder,
        newName: String?,
        overwrite: Boolean,
        modificationsToApply: Set<ModifyDuringTransfer>,
        progress: suspend (ULong) -> Unit
    ): MementoFileItem = relocate("files/move_v2", sourceFileItem, destinationFolder, newName, overwrite, modificationsToApply)

    override suspend fun rename(fileItem: MementoFileItem, newName: String): MementoFileItem {
        // Without a parent, the parent folder is rebuilt from the path: "/a/b.txt" gives "/a", and
        // a top-level "/b.txt" gives the root.
        val parent = fileItem.parent ?: folderAt(fileItem.path.substringBeforeLast('/'))
        checkIfCreateOrRenameIsPossible(newName, parent, fileItem)
        // A rename is a move to the new name within the same folder.
        return rpc<JsonObject>("files/move_v2", buildJsonObject { put("from_path", fileItem.path); put("to_path", parent.child(newName)) })
            .metadata().toItem(parent)
    }

    /**
     * Names must keep Dropbox's rules, and Dropbox compares names ignoring case: within one folder
     * "Report" and "report" clash. Space counts for what is copied, or moved in from elsewhere.
     */
    override suspend fun checkIfTransferIsPossible(
        sourceSet: Set<MementoFileItem>,
        targetFolder: MementoFolder,
        isCopy: Boolean
    ): List<FileOperationProblem> {
        val problems = mutableListOf<FileOperationProblem>()
        val subtrees = mutableListOf<MementoFolderWithFullSubtree>()
        var sourceSize = 0uL
        sourceSet.forEach { item ->
            val takesSpace = isCopy || item.storageControllerId != storageId
            when (item) {
                is MementoFile -> {
                    problems += NamingRules.nameRuleChecker.namingProblemsSingle(item.name, item)
                    if (takesSpace) sourceSize += item.size
                }
                is MementoFolder -> {
                    // The subtree is loaded by the item's own controller, which can belong to
                    // another storage; the item must have one.
                    val subtree = item.storageController!!.loadFullSubtree(item)
                    subtrees += subtree
                    problems += NamingRules.nameRuleChecker.namingProblems(subtree)
                    // Duplicates and case-only differences are checked within the folder's
                    // subtree.
                    problems += DefaultCheckers.checkForSourceDuplicates(subtree) + DefaultCheckers.checkForCapitalisation(subtree)
                    if (takesSpace) sourceSize += DefaultCheckers.calculateSize(subtree)
                }
            }
        }
        // getStorageInfo makes a fresh space request, and its free space is compared with the
        // total of the counted sizes.
        problems += DefaultCheckers.checkIfSpaceIsSufficient(sourceSize, getStorageInfo().freeSize)
        // The sources are also checked against each other at the top level.
        problems += DefaultCheckers.checkLevelForDuplicates(sourceSet) + DefaultCheckers.checkLevelForCapitalisation(sourceSet)
        // Clashes with the target are looked for only once the sources themselves are sound.
        return problems.ifEmpty { DefaultCheckers.transferProblems(sourceSet, subtrees, targetFolder) }
    }

    override suspend fun checkIfCreateOrRenameIsPossible(name: String, parent: MementoFileItem, source: MementoFileItem?) {
        NamingRules.nameRuleChecker.checkCreateOrRename(name, parent, source, ignoreCase = true)
    }

    /**
     * One recursive listing, paged, rather than one listing per folder.
     */
    override suspend fun loadFullSubtree(source: MementoFolder): MementoFolderWithFullSubtree {
        val root = MementoFolderWithFullSubtree(source)
        // Nodes are keyed by lowercased path, the form Dropbox gives as pathLower, so a parent is
        // found whatever the case of the source's path.
        val nodes = mutableMapOf(source.path.lowercase() to root)
        // Sorting by the number of slashes puts every folder before its content, so getValue finds
        // each parent. From the root "", "/x" (one slash) is added before "/x/y.txt" (two). The
        // source itself is filtered out because it is already the root.
        listFolder(source.path, recursive = true)
            .filter { it.pathLower != source.path.lowercase() }
            .sortedBy { entry -> entry.pathLower.count { it == '/' } }
            .forEach { entry ->
                val parent = nodes.getValue(entry.pathLower.substringBeforeLast('/'))
                when (val item = entry.toItem(parent.mementoFolder)) {
                    is MementoFolder -> nodes[entry.pathLower] = MementoFolderWithFullSubtree(item).also { parent.folderChildren += it }
                    is MementoFile -> parent.fileChildren += item
                }
            }
        return root
    }

    /**
     * The flow is cold: requests start only when it is collected, one page at a time. Each match
     * is emitted before the next page is requested.
     */
    override suspend fun search(startingPath: String?, query: String): Flow<MementoSearchResult> = flow {
        var page: DropboxSearchResponse = rpc("files/search_v2", json.encodeToJsonElement(DropboxSearchRequest(options = SearchOptions(path = startingPath), query = query)))
        while (true) {
            page.matches.forEach { emit(it.metadata.metadata.toSearchResult()) }
            if (!page.hasMore) break
            // Follow-up pages need only the cursor of the previous page.
            page = rpc("files/search/continue_v2", buildJsonObject { put("cursor", page.cursor) })
        }
    }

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
        val path = parent.child(name)
        // With a snapshot, the upload resumes its session from the bytes already sent. Without
        // one, a new session starts and its id is stored in the volatile state at once.
        val metadata = uploadInSession(
            path, overwrite, snapshotOfUploadState?.uploadUrl, snapshotOfUploadState?.bytesTransferred ?: 0u,
            onSession = { volatileUploadState.setUploadUrl(it) },
            onAppended = { chunk, offset ->
                volatileUploadState.updateCurrentSourceHash(chunk.asUByteArray())
                volatileUploadState.updateCurrentUploadHashDropboxSha256(chunk.asUByteArray())
                volatileUploadState.setBytesTransferred(offset)
            }
        ) { okioSource.handleBytesReceived(CHUNK_SIZE.toULong(), it) }
        // The finalized running hashes are compared with what Dropbox reports and with the
        // expected source hash.
        verify(path, metadata, volatileUploadState.finalizeCurrentUploadHashDropboxSha256(), expectedSourceHashAndAlgorithm, volatileUploadState.finalizeCurrentSourceHash())
    }

    /**
     * Writes the file from startByte on and closes the sink.
     */
    override suspend fun getFileData(file: MementoFile, startByte: ULong, parentCoroutine: CoroutineScope, okioSink: OkioSimpleSink) {
        // Runs even when nothing is left to send: with startByte at or past the size, download
        // returns at once and the sink is only closed.
        download(file, startByte) { bytes, size -> okioSink.writeData(bytes, 0, size) }
        okioSink.close()
    }

    /**
     * Dropbox tells no creation time; an item's modification is the last change on the server.
     */
    override suspend fun getItemMetadata(item: MementoFileItem): FileItemMetadata {
        val metadata = metadata(item.path)
        // The path is the parent folder of the display path, and "/" for top-level items: "/a.txt"
        // gives "", which becomes "/". A missing modification time becomes DISTANT_PAST.
        return FileItemMetadata(
            name = metadata.name,
            path = metadata.pathDisplay.substringBeforeLast('/').ifEmpty { "/" },
            lastModified = metadata.modified ?: Instant.DISTANT_PAST,
            fileType = FileExtensionHelper.getFileType(item)
        )
    }

    /**
     * Builds the folder and, recursively, all its parents from the path alone, without a request.
     * "/a/b" is named "b" with parent "/a", whose parent is the root named after the provider.
     */
    private fun folderAt(path: String): MementoFolder =
        if (path.isEmpty()) {
            MementoFolder(storageId, this, SupportedStorageProviderType.DROPBOX.presentableName, DropboxFileLocation(""))
        } else {
            MementoFolder(storageId, this, path.substringAfterLast('/'), DropboxFileLocation(path), folderAt(path.substringBeforeLast('/')))
        }

    /**
     * Entries without serverModified get no time; otherwise the string is parsed as an ISO
     * instant.
     */
    private val Metadata.modified: Instant?
        get() = serverModified?.let { Instant.parse(it) }

    /**
     * Anything not tagged folder becomes a file. The content hash, given in hex, becomes the file
     * hash with the Dropbox algorithm, and any sharing info marks the item as shared.
     */
    private fun Metadata.toItem(parent: MementoFolder?): MementoFileItem =
        if (tag == "folder") {
            MementoFolder(storageId, this@DropboxRemoteStorageController, name, DropboxFileLocation(pathDisplay), parent, isShared = sharingInfo != null)
        } else {
            MementoFile(
                storageId, this@DropboxRemoteStorageController, name, size,
                contentHash?.let { FileHashAndAlgorithm(MementoFileHash(it.hexToUByteArray()), DropboxHashAlgorithmFactory()) },
                DropboxFileLocation(pathDisplay), parent, isShared = sharingInfo != null, lastTouched = modified
            )
        }

    private fun Metadata.toSearchResult(): MementoSearchResult {
        val parentPath = pathDisplay.substringBeforeLast('/')
        // The item itself is built only when the result asks for it, with a parent chain made from
        // the path.
        return MementoSearchResult(name, DropboxFileLocation(pathDisplay), DropboxFileLocation(parentPath), modified, tag == "folder", sharingInfo != null) {
            toItem(folderAt(parentPath))
        }
    }

    /**
     * Used for responses that wrap the item's metadata in a metadata field, as create_folder_v2,
     * copy_v2 and move_v2 do; without that field, getValue throws.
     */
    private fun JsonObject.metadata(): Metadata = json.decodeFromJsonElement(getValue("metadata"))

    private suspend fun metadata(path: String): Metadata = rpc("files/get_metadata", buildJsonObject { put("path", path) })

    /**
     * Only a missing item becomes null; any other failure still throws.
     */
    private suspend fun metadataOrNull(path: String): Metadata? =
        try {
            metadata(path)
        } catch (_: FileItemDoesNotExistException) {
            null
        }

    private suspend fun listFolder(path: String, recursive: Boolean): List<Metadata> {
        var page: DropboxListFolderResponse = rpc("files/list_folder", buildJsonObject { put("path", path); put("recursive", recursive) })
        val entries = page.entries.toMutableList()
        // Pages are fetched until hasMore is false and joined in order.
        while (page.hasMore) {
            page = rpc("files/list_folder/continue", buildJsonObject { put("cursor", page.cursor) })
            entries += page.entries
        }
        // Entries tagged deleted are dropped from the result.
        return entries.filter { it.tag != "deleted" }
    }

    /**
     * Copies or moves an item on the server. A folder goes item by item into the folder of its name
     * in the destination, merging with one already there, where one is or where a modification
     * renames or replaces an item below it; otherwise in one step. A modification renames its item,
     * or lets it replace the item of its name.
     */
    private suspend fun relocate(
        route: String,
        item: MementoFileItem,
        destination: MementoFolder,
        newName: String?,
        overwrite: Boolean,
        modifications: Set<ModifyDuringTransfer>
    ): MementoFileItem {
        // At most one modification applies to an item; singleOrNull gives null if none or more
        // than one matches.
        val modification = modifications.singleOrNull { it.fileItem == item }
        // The name is chosen from the item's name, the caller's newName, the modification's name
        // and the location's export extension.
        val name = FileItemTransferUtil.determineName(item.name, newName, modification?.newName, item.location.additionalExportExtension())
        // Looks up what already stands at the target name, or null when nothing does.
        val existing = metadataOrNull(destination.child(name))
        // A folder is merged item by item when a folder of that name already exists, or when a
        // modification concerns an item below it. Such an item's path starts with the folder's
        // path and a slash, ignoring case; for example, a modification of "/a/b.txt" makes "/a" go
        // item by item.
        if (item is MementoFolder && (existing?.tag == "folder" || modifications.any { it.fileItem.path.startsWith(item.path + "/", ignoreCase = true) })) {
            val folder = existing?.toItem(destination) as MementoFolder? ?: createFolder(name, destination)
            // Children keep their own names unless a modification renames them, and they overwrite
            // only through their own modification.
            listFiles(item).forEach { relocate(route, it, folder, null, false, modifications) }
            // For a move, the source folder is deleted after its items have been moved.
            if (route == "files/move_v2") delete(item, false)
            return folder
        }
        // The existing item is deleted first when overwriting is asked for, either by the caller
        // or by the item's modification.
        if (existing != null && (overwrite || modification?.overwrite == true)) {
            delete(existing.toItem(destination), false)
        }
        // One server call copies or moves the item, including a folder's content.
        return rpc<JsonObject>(route, buildJsonObject { put("from_path", item.path); put("to_path", destination.child(name)) })
            .metadata().toItem(destination)
    }

    private suspend fun download(file: MementoFile, startByte: ULong, write: suspend (ByteArray, Int) -> Unit) {
        // A range starting at the end would be refused.
        if (startByte >= file.size) return
        // The Range header starts at startByte, so a resumed download receives only the rest.
        post("$contentAddress/2/files/download", apiArg = buildJsonObject { put("path", file.path) }, range = startByte) { response ->
            val channel = response.bodyAsChannel()
            val buffer = ByteArray(DOWNLOAD_BUFFER_SIZE)
            while (true) {
                // readAvailable gives -1 at the end of the body and may give 0, in which case
                // nothing is written.
                val read = channel.readAvailable(buffer, 0, buffer.size)
                if (read < 0) break
                if (read > 0) write(buffer, read)
            }
        }
    }

    /**
     * Uploads to path through an upload session, a new one or, with sessionId, the one that holds
     * the file up to startOffset. feed hands over the bytes, which go in appends of CHUNK_SIZE;
     * onAppended gets each chunk with the offset after it once the session holds it.
     */
    private suspend fun uploadInSession(
        path: String,
        overwrite: Boolean,
        sessionId: String?,
        startOffset: ULong,
        onSession: suspend (String) -> Unit,
        onAppended: suspend (ByteArray, ULong) -> Unit,
        feed: suspend (suspend (ByteArray) -> Unit) -> Unit,
    ): Metadata {
        // A new upload that may not overwrite fails early when the path is taken; a resumed
        // session skips this check.
        if (!overwrite && sessionId == null && metadataOrNull(path) != null) {
            throw FileItemAlreadyExistsException()
        }
        // A new session starts empty. onSession is called only for a session started here, not for
        // one passed in.
        val session = sessionId ?: post("$contentAddress/2/files/upload_session/start", apiArg = buildJsonObject { put("close", false) }, data = ByteArray(0)) {
            json.decodeFromString(Cursor.serializer(), it.bodyAsText()).sessionId
        }.also { onSession(it) }
        // offset is where the next append goes, and Dropbox checks it against the bytes the
        // session already holds.
        var offset = startOffset
        val pending = ByteArrayOutputStream()
        // Sends all pending bytes as one append, emptying the buffer before the request.
        suspend fun append() {
            val chunk = pending.toByteArray()
            pending.reset()
            // The session and the caller's count advance together, even when cancelled meanwhile.
            withContext(NonCancellable) {
                val arg = buildJsonObject { put("cursor", json.encodeToJsonElement(Cursor(offset, session))); put("close", false) }
                post("$contentAddress/2/files/upload_session/append_v2", apiArg = arg, data = chunk) { }
                offset += chunk.size.toULong()
                onAppended(chunk, offset)
            }
        }
        feed { bytes ->
            pending.write(bytes)
            // The buffer is sent whole once it reaches CHUNK_SIZE, so a write that crosses the
            // limit yields a larger append: 7 MiB pending plus a 2 MiB write sends 9 MiB.
            if (pending.size() >= CHUNK_SIZE) append()
        }
        // The remainder below CHUNK_SIZE goes last. An empty file sends no append and finishes at
        // offset 0.
        if (pending.size() > 0) append()
        // The add mode refuses an existing file, and overwrite replaces it.
        val commit = Commit(mode = if (overwrite) "overwrite" else "add", path = path)
        val arg = buildJsonObject { put("cursor", json.encodeToJsonElement(Cursor(offset, session))); put("commit", json.encodeToJsonElement(commit)) }
        // Finishing at the final offset commits the session to the path and returns the file's
        // metadata.
        return post("$contentAddress/2/files/upload_session/finish", apiArg = arg, data = ByteArray(0)) { json.decodeFromString(Metadata.serializer(), it.bodyAsText()) }
    }

    /**
     * The uploads of the transfer-source form. uploadState resumes an upload session, and the
     * upload control stops the upload, telling the state to resume it from.
     */
    private suspend fun uploadFromTransferSource(
        path: String,
        parent: MementoFolder?,
        overwrite: Boolean,
        source: SourceBytesTransferredAndControl,
        fileSize: ULong,
        uploadState: BytesTransferredAndHash,
        expectedSourceHashAndAlgorithm: FileHashAndAlgorithm?,
        uploadControl: UploadControl,
        registerForResume: suspend () -> Unit,
        progress: suspend (ULong) -> Unit
    ): MementoFile {
        // The source hash uses the algorithm of the expected hash and is null without one. A
        // resumed upload continues both hashes from their saved states.
        val sourceHash = expectedSourceHashAndAlgorithm?.storageHashAlgorithmFactory?.provideAlgorithm()
        uploadState.currentSourceHashState?.let { sourceHash?.initializeWithSpecificHash(it) }
        // The upload hash is always the Dropbox content hash, which verify compares with Dropbox's
        // own.
        val uploadHash = DropboxHashAlgorithm()
        uploadState.currentUploadHashState?.dropboxSha256RunningHash?.let { uploadHash.initializeWithSpecificHash(it) }
        var session = uploadState.uploadUrl
        var sent = uploadState.bytesTransferred
        // Cancelling waits for this upload's coroutine to end. It then returns the bytes sent,
        // both hash states and the session, which is everything a later call needs to resume.
        val job = currentCoroutineContext().job
        uploadControl.setCancellationLambda {
            job.cancelAndJoin()
            BytesTransferredAndHash(sent, sourceHash?.currentState, HashHolder(dropboxSha256RunningHash = uploadHash.currentState as RunningHash.DropboxSha256RunningHash), session)
        }
        // The source is asked only for the bytes still missing: a 20 MiB file resumed at 8 MiB
        // feeds 12 MiB, appended from offset 8 MiB on. A new session is registered for resuming as
        // soon as it exists.
        val metadata = uploadInSession(
            path, overwrite, session, sent,
            onSession = { session = it; registerForResume() },
            onAppended = { chunk, offset ->
                sourceHash?.update(chunk.asUByteArray())
                uploadHash.update(chunk.asUByteArray())
                sent = offset
                progress(offset)
            }
        ) { source.transferSource.handleBytesReceived(fileSize - uploadState.bytesTransferred, it) }
        verify(path, metadata, uploadHash.finalize(), expectedSourceHashAndAlgorithm, sourceHash?.finalize())
        // The returned file carries the given parent, which is null for updateFile on a file
        // without one.
        return metadata.toItem(parent) as MementoFile
    }

    /**
     * The file Dropbox stored must have the content hash of the bytes sent, and those the hash the
     * source gave for them (when it gave one); a damaged file is deleted.
     */
    private suspend fun verify(path: String, metadata: Metadata, uploadedHash: UByteArray?, expectedSourceHashAndAlgorithm: FileHashAndAlgorithm?, sourceHash: UByteArray?) {
        // Without an upload hash the upload counts as intact. Otherwise Dropbox's hex content hash
        // must equal the one computed locally.
        val uploadedIntact = uploadedHash == null || metadata.contentHash == uploadedHash.toHexString()
        // The source check passes when the expected hash equals the computed one, or when neither
        // exists.
        if (!uploadedIntact || !(expectedSourceHashAndAlgorithm?.hash?.data contentEquals sourceHash)) {
            // The stored path is deleted before the error is raised.
            rpc<JsonObject>("files/delete_v2", buildJsonObject { put("path", path) })
            throw SourceAndCalculatedHashesNotMatchingException()
        }
    }

    /**
     * RPC routes take their argument as a JSON body and answer with JSON decoded into T.
     */
    private suspend inline fun <reified T> rpc(route: String, body: JsonElement?): T =
        post("$apiAddress/2/$route", body = body) { json.decodeFromString<T>(it.bodyAsText()) }

    /**
     * A request to Dropbox with the account's token: an RPC takes its argument as the body, a
     * content route in the Dropbox-API-Arg header (as ASCII, the rest escaped) with the data as the
     * body; range asks for the bytes from that offset on. read gets the answer while it is open.
     */
    private suspend fun <T> post(
        address: String,
        body: JsonElement? = null,
        apiArg: JsonElement? = null,
        data: ByteArray? = null,
        range: ULong? = null,
        read: suspend (HttpResponse) -> T
    ): T {
        // The token is read from the provider's record on each request, so the next call uses a
        // refreshed token; the record must hold one.
        val token = remoteStorageProvider.getCurrentRecordForStorageController(storageId).authorizationAndRefreshToken!!
        // The response is handled inside execute. A failed status throws from failure before read
        // runs, and read sees the body while the connection is still open.
        return httpClient.preparePost(address) {
            bearerAuth(token.token)
            apiArg?.let { arg ->
                header("Dropbox-API-Arg", arg.toString().map { if (it.code < 0x7f) "$it" else "\\u%04x".format(it.code) }.joinToString(""))
            }
            // An open-ended byte range: 1000 asks for bytes 1000 to the end.
            range?.let { header(HttpHeaders.Range, "bytes=$it-") }
            // An RPC sends a JSON body, while content routes send raw data instead; each call sets
            // one or the other.
            body?.let { setBody(TextContent(it.toString(), ContentType.Application.Json)) }
            data?.let { setBody(ByteArrayContent(it, ContentType.Application.OctetStream)) }
        }.execute { response ->
            if (!response.status.isSuccess()) throw failure(response, token)
            read(response)
        }
    }

    private suspend fun failure(response: HttpResponse, token: AuthorizationAndRefreshToken): Exception {
        // The body is read once and used for both the error summary and the exception text.
        val text = response.bodyAsText()
        return when {
            // A 401 status means Dropbox refused the token.
            response.status == HttpStatusCode.Unauthorized -> AccountCommunicatorExceptions.InvalidToken(token)
            response.status == HttpStatusCode.Conflict -> {
                // A 409 body that is not Dropbox's error JSON is used as its own summary.
                val summary = runCatching { json.decodeFromString(DropboxErrorResponse.serializer(), text).error_summary }.getOrDefault(text)
                // Checked in order: a summary containing not_found means the item is missing, and
                // one containing conflict means a taken name, as with create_folder_v2 on an
                // existing path.
                when {
                    "not_found" in summary -> FileItemDoesNotExistException(summary)
                    "conflict" in summary -> FileItemAlreadyExistsException()
                    else -> ClientRequestException(response, text)
                }
            }
            // Other 4xx statuses stay client errors, and 5xx statuses become server errors.
            response.status.value < 500 -> ClientRequestException(response, text)
            else -> ServerResponseException(response, text)
        }
    }
}
