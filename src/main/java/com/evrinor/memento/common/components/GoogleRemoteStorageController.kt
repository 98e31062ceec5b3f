/*
 * Carries out the program's remote storage operations for a Drive account over HTTP: listing,
 * searching, uploading, downloading, copying, moving, renaming and deleting items. Every request
 * passes through withToken, which reads the account's token afresh and turns 401 and 404 answers
 * into the program's exceptions; send and fileCall build JSON calls on it, and forEachPage walks
 * paged queries. Drive resources arrive as GoogleFile and become MementoFile or MementoFolder
 * through toItem, which keeps the Drive file id in a GoogleDriveFileLocation. Uploads first open a
 * resumable session, then uploadToSession sends the chunks and records progress and running hashes
 * in a VolatileUploadState, and verifyUpload compares the hashes at the end.
 */
package com.evrinor.memento.common.components

import com.evrinor.identity.client.common.component.DONT_SIGN_ATTRIBUTE_KEY
import com.evrinor.memento.common.components.file_validation.DefaultCheckers
import com.evrinor.memento.common.components.file_validation.FileOperationProblem
import com.evrinor.memento.common.components.file_validation.NameRuleChecker
import com.evrinor.memento.common.components.file_validation.SupportedPlatforms
import com.evrinor.memento.common.components.google.GoogleFile
import com.evrinor.memento.common.components.google.GoogleFileList
import com.evrinor.memento.common.components.google.GoogleRemoteStorageInfo
import com.evrinor.memento.common.components.google.thumbnail.GoogleThumbnailResponse
import com.evrinor.memento.common.model.FileHashAndAlgorithm
import com.evrinor.memento.common.model.GoogleHashAlgorithm
import com.evrinor.memento.common.model.GoogleStorageHashAlgorithmFactory
import com.evrinor.memento.common.model.MementoFileHash
import com.evrinor.memento.common.model.SourceAndCalculatedHashesNotMatchingException
import com.evrinor.memento.common.model.files.FileItemMetadata
import com.evrinor.memento.common.model.files.FileTransferStep
import com.evrinor.memento.common.model.files.GoogleDriveFileLocation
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
import io.ktor.client.HttpClient
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.RedirectResponseException
import io.ktor.client.plugins.expectSuccess
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.prepareGet
import io.ktor.client.request.put
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsChannel
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.content.ByteArrayContent
import io.ktor.http.content.TextContent
import io.ktor.utils.io.core.readBytes
import io.ktor.utils.io.readRemaining
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.launch
import kotlinx.datetime.Instant
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import localConfig.LocalConfig
import okio.Buffer
import org.kodein.di.DI
import org.kodein.di.bind
import org.kodein.di.factory
import org.kodein.di.instance

/**
 * Registers a factory, so each configuration passed in yields a new controller bound to that
 * configuration's id and provider record, with the HttpClient and Json taken from the container.
 */
fun DI.MainBuilder.googleRemoteStorageProviderDI() {
    bind<GoogleRemoteStorageController>() with factory { config: StorageControllerConfiguration ->
        GoogleRemoteStorageController(
            config.storageControllerId,
            instance(),
            instance(),
            config.remoteStorageProvider
        )
    }
}

/**
 * A Google Drive account, spoken to through Drive's REST API (v3) with the account's OAuth token,
 * read from its record in remoteStorageProvider at each call. The setting googleApiAddress names
 * the API's host (https://www.googleapis.com when not set). Drive answers an expired or revoked
 * token with 401, which comes out as AccountCommunicatorExceptions.InvalidToken carrying that token,
 * and an unknown item with 404, which comes out as FileItemDoesNotExistException.
 */
class GoogleRemoteStorageController(
    override val storageId: String,
    private val httpClient: HttpClient,
    json: Json,
    private val remoteStorageProvider: RemoteStorageProvider,
) : RemoteStorageController {
    // Drive's user and quota objects carry more fields than are read.
    private val json = Json(json) { ignoreUnknownKeys = true }
    /**
     * Read once, when the controller is built; the files and upload addresses below are derived
     * from it, so a later change of the setting does not reach an existing controller.
     */
    private val apiAddress = LocalConfig.setting("googleApiAddress") ?: "https://www.googleapis.com"
    private val filesAddress = "$apiAddress/drive/v3/files"
    /**
     * Content goes to the separate /upload path, while metadata-only calls use filesAddress.
     */
    private val uploadAddress = "$apiAddress/upload/drive/v3/files"

    companion object {
        /**
         * A folder is an item of this MIME type, not a separate kind of resource; toItem, getFile,
         * getFolder and transfer tell files from folders by it.
         */
        private const val FOLDER_MIME_TYPE = "application/vnd.google-apps.folder"
        /**
         * Native Drive documents share this prefix, and so does the folder type, which is why
         * toItem leaves folders out when it flags app files.
         */
        private const val GOOGLE_APPS_MIME_TYPE_PREFIX = "application/vnd.google-apps."
        /**
         * Drive returns only the listed fields of a file, so toItem can rely on no more than
         * these; forEachPage asks for the same set inside files(...).
         */
        private const val FILE_FIELDS = "id,name,mimeType,parents,size,sha256Checksum,createdTime,modifiedTime,trashed,shared,exportLinks"

        /**
         * Drive takes the chunks of a resumable upload in multiples of 256 KiB, all but the last.
         */
        const val UPLOAD_CHUNK_SIZE = 32 * 256 * 1024
        /**
         * One read from the download channel takes at most 1,048,576 bytes, which is the largest
         * piece handed to the write callback.
         */
        private const val DOWNLOAD_CHUNK_SIZE = 1024L * 1024
    }

    /**
     * Drive allows any character anywhere in a name and reserves no name (a "/" is part of the
     * name, not a path). The platform only decides how reserved names match, so any serves.
     */
    object NamingRules {
        val nameRuleChecker: NameRuleChecker = NameRuleChecker(emptyList(), emptyList(), emptyList(), SupportedPlatforms.LINUX)
    }

    /**
     * Runs one request with the token stored at this moment, so a token refreshed elsewhere takes
     * effect on the next call; a record without a token fails at the !! before any request is
     * made.
     */
    private suspend fun <T> withToken(request: suspend (accessToken: String) -> T): T {
        val token = remoteStorageProvider.getCurrentRecordForStorageController(storageId).authorizationAndRefreshToken!!
        // Only ClientRequestException, a 4xx answer under expectSuccess, is translated; server
        // errors, I/O errors and 3xx answers pass through unchanged, which is how a 308 reaches
        // the catch in sendChunk.
        return try {
            request(token.token)
        } catch (exception: ClientRequestException) {
            when (exception.response.status) {
                // Carries the token that was rejected, not a fresh read of the record.
                HttpStatusCode.Unauthorized -> throw AccountCommunicatorExceptions.InvalidToken(token)
                HttpStatusCode.NotFound -> throw AccountCommunicatorExceptions.FileItemDoesNotExistException(exception.message)
                else -> throw exception
            }
        }
    }

    /**
     * One call of the API that fails on any status but 2xx; returns the answer's text.
     */
    private suspend fun send(method: HttpMethod, url: String, body: JsonObject? = null, configure: HttpRequestBuilder.() -> Unit = {}): String =
        withToken { accessToken ->
            httpClient.request(url) {
                // The method is set inside the builder because Ktor's request call takes the
                // method from the builder; it defaults to GET.
                this.method = method
                bearerAuth(accessToken)
                // With expectSuccess set, a non-2xx answer throws instead of returning, which is
                // what lets withToken see a 401 or 404.
                expectSuccess = true
                // Only calls that pass metadata send a body, as JSON text; GET and DELETE calls
                // pass none.
                body?.let { setBody(TextContent(it.toString(), ContentType.Application.Json)) }
                // Applied last, so a caller's configure can add query parameters or override
                // anything set above.
                configure()
            }.bodyAsText()
        }

    /**
     * The fields parameter is set before the caller's configure runs, so every file call returns
     * the FILE_FIELDS set, whether it creates, patches, copies or reads.
     */
    private suspend fun fileCall(method: HttpMethod, url: String, body: JsonObject? = null, configure: HttpRequestBuilder.() -> Unit = {}): GoogleFile =
        json.decodeFromString(send(method, url, body) { parameter("fields", FILE_FIELDS); configure() })

    /**
     * Drive accepts the alias "root" as a file id, which getPersonalRootFolder relies on.
     */
    private suspend fun getFileResource(fileId: String): GoogleFile = fileCall(HttpMethod.Get, "$filesAddress/$fileId")

    /**
     * Hands each page of the files matching a Drive query to onPage.
     */
    private suspend fun forEachPage(query: String, onPage: suspend (List<GoogleFile>) -> Unit) {
        // A null token asks for the first page; Drive returns nextPageToken only while more pages
        // remain, and its absence ends the loop.
        var pageToken: String? = null
        do {
            val page = json.decodeFromString<GoogleFileList>(send(HttpMethod.Get, filesAddress) {
                parameter("q", query)
                parameter("fields", "nextPageToken,files($FILE_FIELDS)")
                // 1000 is the page size asked for; Drive may return fewer items per page, and
                // paging goes on until no token comes back.
                parameter("pageSize", 1000)
                pageToken?.let { parameter("pageToken", it) }
            })
            // Each page is handed over before the next is fetched, so search can emit results
            // while paging continues, and a failing request stops the walk after the earlier pages
            // were delivered.
            onPage(page.files)
            pageToken = page.nextPageToken
        } while (pageToken != null)
    }

    /**
     * Gathers every page into one list, so memory grows with the size of the folder or the query
     * result.
     */
    private suspend fun queryAll(query: String): List<GoogleFile> = mutableListOf<GoogleFile>().also { files -> forEachPage(query) { files += it } }

    /**
     * Escapes a literal for Drive's query language. Backslashes are doubled first and quotes
     * escaped second, so the backslash added before a quote is not doubled again: it's becomes
     * 'it\'s', and a\b becomes 'a\\b'.
     */
    private fun quoted(text: String) = "'" + text.replace("\\", "\\\\").replace("'", "\\'") + "'"

    /**
     * Matches the name exactly and leaves out trashed items; Drive allows several items of one
     * name in a folder, so the list can hold more than one.
     */
    private suspend fun childrenNamed(parent: MementoFolder, name: String): List<GoogleFile> =
        queryAll("name = ${quoted(name)} and ${quoted(parent.location.provideFileId())} in parents and trashed = false")

    /**
     * Puts in only the parts that are not null. A null name keeps the current name and a null
     * parent sets no parents, which is what moveFile and rename rely on.
     */
    private fun metadata(name: String?, parent: MementoFolder?, mimeType: String? = null) = buildJsonObject {
        name?.let { put("name", it) }
        mimeType?.let { put("mimeType", it) }
        // Drive takes parents as a list; exactly one parent id is written here.
        parent?.let { putJsonArray("parents") { add(it.location.provideFileId()) } }
    }

    private fun GoogleFile.toItem(parent: MementoFolder?): MementoFileItem {
        // An app file is any type under the apps prefix except a folder, and download exports such
        // files instead of reading their bytes. The parent's name serves only the descriptive path
        // and is empty when no parent is given.
        val location = GoogleDriveFileLocation(
            fileId = id,
            mimeType = mimeType,
            fileIsGoogleAppFile = mimeType.startsWith(GOOGLE_APPS_MIME_TYPE_PREFIX) && mimeType != FOLDER_MIME_TYPE,
            fileExportLinks = exportLinks,
            parentNameForDescriptivePath = parent?.name ?: ""
        )
        // Drive times are RFC 3339 strings, which Instant.parse reads; a missing time leaves
        // lastTouched null.
        val lastTouched = modifiedTime?.let { Instant.parse(it) }
        val controller = this@GoogleRemoteStorageController
        // Branching on the MIME type alone decides whether the item is a MementoFolder or a
        // MementoFile.
        return if (mimeType == FOLDER_MIME_TYPE) {
            MementoFolder(storageId, controller, name, location, parent, isShared = shared ?: false, lastTouched = lastTouched)
        } else {
            // Drive reports SHA-256 as hex text, which becomes raw bytes tagged with the Drive
            // hash factory; a file without a checksum gets no hash.
            val hash = sha256Checksum?.let { FileHashAndAlgorithm(MementoFileHash(it.hexToUByteArray()), GoogleStorageHashAlgorithmFactory) }
            // A missing size counts as 0, and shared defaults to false when Drive leaves it out.
            MementoFile(storageId, controller, name, size?.toULong() ?: 0UL, hash, location, parent, isShared = shared ?: false, lastTouched = lastTouched)
        }
    }

    override suspend fun getThumbnailLink(file: MementoFile): String? {
        // Asks for a narrower field set that includes thumbnailLink, which FILE_FIELDS lacks; the
        // result is null when Drive has no thumbnail for the file.
        return json.decodeFromString<GoogleThumbnailResponse>(send(HttpMethod.Get, "$filesAddress/${file.location.provideFileId()}") {
            parameter("fields", "id,name,mimeType,thumbnailLink")
        }).thumbnailLink
    }

    /**
     * The display name is the account's name in the program; a Drive without a limit is unlimited.
     */
    override suspend fun getStorageInfo(): MementoStorageInformation {
        // The about endpoint needs a fields mask; only the user and the quota are requested, and
        // unknown keys inside them are ignored by the json above.
        val about = json.decodeFromString<GoogleRemoteStorageInfo>(send(HttpMethod.Get, "$apiAddress/drive/v3/about") {
            parameter("fields", "user,storageQuota")
        })
        // The limit stays null when Drive omits it, and that null alone sets unlimitedStorage
        // below.
        val limit = about.storageQuota?.limit?.toULong()
        // Missing usage counts as 0 bytes used.
        val usage = about.storageQuota?.usage?.toULong() ?: 0UL
        // Total size reads 0 when there is no limit, so callers must check unlimitedStorage first.
        // Free space is clamped: limit 15,000,000,000 with usage 5,000,000,000 gives
        // 10,000,000,000, while usage at or above the limit gives 0 instead of a wrapped-around
        // ULong.
        return MementoStorageInformation(
            displayName = remoteStorageProvider.getCurrentRecordForStorageController(storageId).remoteStorageMementoName,
            driveType = SupportedStorageProviderType.GOOGLE_GDRIVE,
            totalSize = limit ?: 0UL,
            freeSize = if (limit != null && limit > usage) limit - usage else 0UL,
            usedSize = usage,
            unlimitedStorage = limit == null,
            emailId = about.user?.emailAddress
        )
    }

    override suspend fun getDriveList(): List<MementoDrive> {
        // Always one entry, the personal root, whose file id serves as the drive id that
        // getRootFolder reads back.
        val root = getPersonalRootFolder()
        return listOf(MementoDrive(this, root.name, root.location.provideFileId()))
    }

    override suspend fun getPersonalRootFolder(): MementoFolder = getFileResource("root").toItem(null) as MementoFolder

    /**
     * Treats driveId as a file id, which holds for the entry getDriveList returns.
     */
    override suspend fun getRootFolder(mementoDrive: MementoDrive): MementoFolder = getFileResource(mementoDrive.driveId).toItem(null) as MementoFolder

    /**
     * Every item shared with the account becomes a top-level item with no parent; they are found
     * by one query, not by walking folders.
     */
    override suspend fun getSharedRootFolder(): MementoSharedRoot =
        MementoSharedRoot(queryAll("sharedWithMe = true and trashed = false").map { it.toItem(null) })

    /**
     * Lists only direct children that are not trashed, and each of them gets folder as its parent.
     */
    override suspend fun listFiles(folder: MementoFolder): List<MementoFileItem> =
        queryAll("${quoted(folder.location.provideFileId())} in parents and trashed = false").map { it.toItem(folder) }

    /**
     * Drive tells of changes only by calling a public web address back, which a desktop program
     * has none of, so a Drive folder is not watched.
     */
    override suspend fun watchFolderForChanges(folder: MementoFolder, onChange: suspend () -> Unit) {
    }

    /**
     * Nothing is watched, so there is nothing to stop.
     */
    override suspend fun stopWatchingFolderForChanges(folder: MementoFolder) {
    }

    /**
     * Opens a resumable upload session (GoogleUploadSession, the session's address) for a new file
     * of the given metadata, or, given fileId, for new content of that file.
     */
    private suspend fun openUploadSession(fileSize: ULong, metadata: JsonObject, fileId: String?): GoogleUploadSession = withToken { accessToken ->
        val response = httpClient.request(if (fileId == null) uploadAddress else "$uploadAddress/$fileId") {
            // A new file is created with POST to the upload address; new content for an existing
            // file goes by PATCH to that file's id.
            method = if (fileId == null) HttpMethod.Post else HttpMethod.Patch
            bearerAuth(accessToken)
            expectSuccess = true
            parameter("uploadType", "resumable")
            // These fields shape only the file resource returned once the final chunk arrives.
            parameter("fields", FILE_FIELDS)
            // Declares the total size up front; sendChunk repeats the same total in each
            // Content-Range.
            header("X-Upload-Content-Length", fileSize.toString())
            setBody(TextContent(metadata.toString(), ContentType.Application.Json))
        }
        // Drive returns the session's address in the Location header, and every chunk is sent
        // there; the !! fails when the header is missing.
        GoogleUploadSession(response.headers[HttpHeaders.Location]!!)
    }

    /**
     * Sends what source delivers to the session, from the byte count of state on, in chunks of
     * UPLOAD_CHUNK_SIZE. Each chunk Drive has taken goes into the running hashes and the byte count
     * of state, so a snapshot of state resumes where Drive stands. Returns the file Drive made.
     */
    private suspend fun uploadToSession(
        session: GoogleUploadSession,
        fileSize: ULong,
        source: OkioSimpleSource,
        state: VolatileUploadState,
        progress: suspend (ULong) -> Unit = {},
    ): GoogleFile {
        // Holds received bytes until a full chunk has built up, since the source's pieces need not
        // be chunk-sized.
        val pending = Buffer()
        // Starts at the count already held for a resumed session, so the byte ranges continue from
        // there.
        var sent = state.getBytesTransferred()
        // Set only by the final answer, a status other than 308 that carries the created file's
        // resource.
        var uploaded: GoogleFile? = null
        suspend fun sendChunk(chunk: ByteArray) {
            val end = sent + chunk.size.toULong()
            // An empty chunk asks where the upload stands, which also completes an empty file.
            val range = if (chunk.isEmpty()) "bytes */$fileSize" else "bytes $sent-${end - 1UL}/$fileSize"
            val response: HttpResponse = try {
                withToken { accessToken ->
                    httpClient.put(session.sessionId) {
                        bearerAuth(accessToken)
                        // The program's client signs requests for the maker's servers; a chunk goes unsigned.
                        attributes.put(DONT_SIGN_ATTRIBUTE_KEY, true)
                        // With expectSuccess set, Ktor throws on a 308, and the catch below turns
                        // that exception back into an ordinary answer.
                        expectSuccess = true
                        header(HttpHeaders.ContentRange, range)
                        setBody(ByteArrayContent(chunk))
                    }
                }
            } catch (incomplete: RedirectResponseException) {
                // 308: Drive has taken the chunk and waits for the rest; Range tells what it holds.
                val held = incomplete.response.headers[HttpHeaders.Range]?.substringAfterLast('-')?.toULong()?.plus(1UL) ?: 0UL
                // Drive's Range, such as bytes=0-8388607, names the last byte it holds. Adding one
                // gives 8,388,608, which matches end; any other count means Drive holds a
                // different amount than was sent, so the upload stops. A missing header counts as
                // 0 bytes held.
                if (held != end) throw IOException("Drive holds $held bytes of the upload, $end were sent")
                incomplete.response
            }
            // Any other success ends the session with the file's resource; a 308 leaves uploaded
            // unchanged.
            if (response.status.value != 308) uploaded = json.decodeFromString<GoogleFile>(response.bodyAsText())
            // Hashes and the count are updated only after Drive has accepted the chunk, so a
            // failure inside a chunk leaves them at the last accepted boundary.
            state.updateCurrentSourceHash(chunk.asUByteArray())
            state.updateCurrentUploadHashSha256(chunk.asUByteArray())
            sent = end
            // A resumed upload starts from this stored count.
            state.setBytesTransferred(sent)
            progress(sent)
        }
        // Asks the source for chunk-sized pieces and sends full chunks as soon as they build up,
        // so less than one chunk plus one piece is ever buffered.
        source.handleBytesReceived(UPLOAD_CHUNK_SIZE.toULong()) { bytes ->
            pending.write(bytes)
            // Every chunk but the last is exactly UPLOAD_CHUNK_SIZE, which keeps the multiple of
            // 256 KiB.
            while (pending.size >= UPLOAD_CHUNK_SIZE) {
                sendChunk(pending.readByteArray(UPLOAD_CHUNK_SIZE.toLong()))
            }
        }
        // Any remainder goes as the last chunk. When nothing remains and no answer has finished
        // the upload, as for an empty file, an empty chunk is sent to fetch the final answer.
        if (pending.size > 0 || uploaded == null) {
            sendChunk(pending.readByteArray())
        }
        // Reached without a file only when the last chunk still drew a 308, that is, when the
        // source delivered fewer bytes than fileSize.
        return uploaded ?: throw IOException("The upload ended after $sent of $fileSize bytes")
    }

    /**
     * Checks the SHA-256 Drive reports of the file against the one of the bytes sent, and the hash
     * of the source against the one expected; on a mismatch the file is deleted.
     */
    private suspend fun verifyUpload(uploaded: GoogleFile, state: VolatileUploadState, expectedSourceHashAndAlgorithm: FileHashAndAlgorithm?) {
        // Hex text of the SHA-256 over the bytes sent, compared to Drive's value without regard to
        // case.
        val sentSha256 = state.finalizeCurrentUploadHashSha256()?.toHexString()
        val sourceHash = state.finalizeCurrentSourceHash()
        // A missing hash on either side skips this comparison rather than failing it.
        val driveHashMatches = sentSha256 == null || uploaded.sha256Checksum == null || uploaded.sha256Checksum.equals(sentSha256, ignoreCase = true)
        if (!driveHashMatches || !(expectedSourceHashAndAlgorithm?.hash?.data contentEquals sourceHash)) {
            // The uploaded file is deleted for good, not trashed, before the exception is thrown.
            send(HttpMethod.Delete, "$filesAddress/${uploaded.id}")
            throw SourceAndCalculatedHashesNotMatchingException()
        }
    }

    /**
     * The id of the file named name in parent that an upload replaces. Such a file throws
     * CannotOverwriteException unless overwrite is set.
     */
    private suspend fun fileToReplace(parent: MementoFolder, name: String, overwrite: Boolean): String? {
        // Only the first non-folder of that name counts; a folder of the same name never blocks an
        // upload and is never replaced.
        val existing = childrenNamed(parent, name).firstOrNull { it.mimeType != FOLDER_MIME_TYPE } ?: return null
        if (!overwrite) {
            throw AccountCommunicatorExceptions.CannotOverwriteException(name)
        }
        return existing.id
    }

    private suspend fun openUploadSession(parent: MementoFolder, name: String, fileSize: ULong, overwrite: Boolean): GoogleUploadSession {
        val replacedFileId = fileToReplace(parent, name, overwrite)
        // A replacement sends empty metadata, so the existing file keeps its name and parent and
        // only its content changes.
        return openUploadSession(fileSize, if (replacedFileId == null) metadata(name, parent) else JsonObject(emptyMap()), replacedFileId)
    }

    /**
     * Adapts the older source to OkioSimpleSource, passing remaining as the chunk size in place of
     * the preferred size.
     */
    private fun simpleSourceOf(source: SourceBytesTransferredAndControl, remaining: ULong) = object : OkioSimpleSource {
        override suspend fun handleBytesReceived(preferredChunkSize: ULong?, byteArrayHandler: suspend (ByteArray) -> Unit) {
            source.transferSource.handleBytesReceived(remaining, byteArrayHandler)
        }
    }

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
        // A fresh algorithm comes from the expected hash's factory; with no expected hash, no
        // source hash is kept.
        val sourceHash = expectedSourceHashAndAlgorithm?.storageHashAlgorithmFactory?.provideAlgorithm()
        // Restores the running hash of a paused upload, so the final hash covers the whole file
        // and not only the resumed part.
        uploadState.currentSourceHashState?.let { sourceHash?.initializeWithSpecificHash(it) }
        val uploadHash = GoogleHashAlgorithm()
        uploadState.currentUploadHashState?.sha256RunningHash?.let { uploadHash.initializeWithSpecificHash(it) }
        // A saved session address resumes the same upload; without one, a new session is opened,
        // which also applies the overwrite check.
        val session = uploadState.uploadUrl?.let { GoogleUploadSession(it) } ?: openUploadSession(parent, name, fileSize, overwrite)
        val state = VolatileUploadState(uploadState.bytesTransferred, sourceHash, uploadHash, uploadUrl = session.sessionId)
        // On cancellation, the controller hands back the current count, the hash states and the
        // session address, which is the input a later call needs to resume.
        uploadControl.setCancellationLambda {
            state.snapshot().let { BytesTransferredAndHash(it.bytesTransferred, it.currentSourceHashState, it.currentUploadHashState, it.uploadUrl) }
        }
        // Called once the session exists and the cancellation lambda is set, before any byte is
        // sent.
        registerForResumeLambda()
        // The source delivers only the missing bytes: with 20,000,000 in total and 8,388,608
        // already held, it delivers 11,611,392.
        val uploaded = uploadToSession(session, fileSize, simpleSourceOf(source, fileSize - uploadState.bytesTransferred), state, progress)
        verifyUpload(uploaded, state, expectedSourceHashAndAlgorithm)
        return uploaded.toItem(parent) as MementoFile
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
        // Resumes the session stored in the snapshot. Otherwise the new session's address goes
        // into the volatile state at once, so a snapshot taken mid-upload can resume it.
        val session = snapshotOfUploadState?.uploadUrl?.let { GoogleUploadSession(it) }
            ?: openUploadSession(parent, name, fileSize, overwrite).also { volatileUploadState.setUploadUrl(it.sessionId) }
        // Returns nothing; the caller learns of a failure only through the exceptions of the
        // upload or the hash check.
        verifyUpload(uploadToSession(session, fileSize, okioSource, volatileUploadState), volatileUploadState, expectedSourceHashAndAlgorithm)
    }

    override suspend fun updateFile(
        file: MementoFile,
        newData: SourceBytesTransferredAndControl,
        newFileSize: ULong,
        expectedSourceHashAndAlgorithm: FileHashAndAlgorithm?,
        uploadControl: UploadControl,
        progress: (ULong) -> Unit
    ): MementoFile {
        // Always opens a new session from byte 0 on the file's own id, with empty metadata so its
        // name and parent stay.
        val session = openUploadSession(newFileSize, JsonObject(emptyMap()), file.location.provideFileId())
        val state = VolatileUploadState(0UL, expectedSourceHashAndAlgorithm?.storageHashAlgorithmFactory?.provideAlgorithm(), GoogleHashAlgorithm(), uploadUrl = session.sessionId)
        val uploaded = uploadToSession(session, newFileSize, simpleSourceOf(newData, newFileSize), state) { progress(it) }
        verifyUpload(uploaded, state, expectedSourceHashAndAlgorithm)
        // The returned item keeps the original file's parent.
        return uploaded.toItem(file.parent) as MementoFile
    }

    override suspend fun createFolder(name: String, parentFolder: MementoFolder): MementoFolder {
        checkIfCreateOrRenameIsPossible(name, parentFolder, null)
        return createFolderNamed(name, parentFolder)
    }

    /**
     * transfer calls this directly, without checkIfCreateOrRenameIsPossible, once it has found no
     * folder of that name to merge into.
     */
    private suspend fun createFolderNamed(name: String, parentFolder: MementoFolder): MementoFolder =
        fileCall(HttpMethod.Post, filesAddress, metadata(name, parentFolder, FOLDER_MIME_TYPE)).toItem(parentFolder) as MementoFolder

    /**
     * Because of singleOrNull, two files of this name end in FileItemDoesNotExistException, just
     * as none do.
     */
    override suspend fun getFile(parentFolder: MementoFolder, fileName: String): MementoFile =
        childrenNamed(parentFolder, fileName).singleOrNull { it.mimeType != FOLDER_MIME_TYPE }?.toItem(parentFolder) as? MementoFile
            ?: throw AccountCommunicatorExceptions.FileItemDoesNotExistException()

    /**
     * Works the same way for folders: an ambiguous name reads as missing.
     */
    override suspend fun getFolder(parentFolder: MementoFolder, folderName: String): MementoFolder =
        childrenNamed(parentFolder, folderName).singleOrNull { it.mimeType == FOLDER_MIME_TYPE }?.toItem(parentFolder) as? MementoFolder
            ?: throw AccountCommunicatorExceptions.FileItemDoesNotExistException()

    /**
     * Hands the file's content from byte startByte on to write, piece by piece. A Google document
     * has no content of its own: it is exported in the format GoogleDriveFileLocation picks, and as
     * an export can't start at an offset, the bytes before startByte are skipped here.
     */
    private suspend fun download(file: MementoFile, startByte: ULong, write: suspend (ByteArray, Int, Int) -> Unit) {
        // The cast throws for an item whose location is of any other kind.
        val location = file.location as GoogleDriveFileLocation
        val export = location.fileIsGoogleAppFile
        // The export link is used as given, while a stored file is read from its own address with
        // alt=media.
        withToken { accessToken ->
            httpClient.prepareGet(if (export) location.getExportLink() else "$filesAddress/${location.fileId}") {
                bearerAuth(accessToken)
                expectSuccess = true
                if (!export) {
                    parameter("alt", "media")
                    // Only stored bytes can start at an offset: bytes=1500000- asks Drive for
                    // everything from byte 1,500,000 on.
                    if (startByte > 0UL) header(HttpHeaders.Range, "bytes=$startByte-")
                }
            }.execute { response ->
                val channel = response.bodyAsChannel()
                var toSkip = if (export) startByte else 0UL
                while (true) {
                    // Reads up to 1 MiB at a time; an empty read means the body has ended.
                    val bytes = channel.readRemaining(DOWNLOAD_CHUNK_SIZE).readBytes()
                    if (bytes.isEmpty()) break
                    // For an export with startByte 1,500,000, the first read of 1,048,576 bytes is
                    // skipped whole, leaving 451,424 to skip; the next read of 1,048,576 is
                    // written from offset 451,424 with size 597,152.
                    val skipped = minOf(toSkip, bytes.size.toULong()).toInt()
                    toSkip -= skipped.toULong()
                    if (bytes.size > skipped) write(bytes, skipped, bytes.size - skipped)
                }
            }
        }
    }

    @Deprecated("New getFileData is used")
    override suspend fun getFileData(file: MementoFile, startByte: ULong, progress: (FileTransferStep, ULong) -> Unit): SourceBytesTransferredAndControl {
        val transfer = OkioTransferChannel(file.name)
        // Counts from startByte, so progress and the cancellation result are positions in the
        // file, not bytes read in this call.
        var readSoFar = startByte
        // Runs in the channel's own scope, so the function returns the channel at once while the
        // download fills it.
        transfer.coroutineScope.launch {
            download(file, startByte) { data, offset, size ->
                transfer.writeData(data, offset, size)
                readSoFar += size.toULong()
                progress(FileTransferStep.DOWNLOADING, readSoFar)
            }
            // Closing after the last byte tells the reader that the data has ended.
            transfer.close()
        }
        // Cancelling stops the channel and reports the position reached, which a later call can
        // pass back as startByte.
        return SourceBytesTransferredAndControl(transfer, OldTransferControl {
            transfer.cancelTransfer()
            BytesTransferred(readSoFar)
        })
    }

    override suspend fun getFileData(file: MementoFile, startByte: ULong, parentCoroutine: CoroutineScope, okioSink: OkioSimpleSink) {
        // Unlike the older getFileData, this waits for the whole download before it closes the
        // sink.
        download(file, startByte) { data, offset, size -> okioSink.writeData(data, offset, size) }
        okioSink.close()
    }

    /**
     * An item deleted for good is gone at once; otherwise it goes to Drive's trash.
     */
    override suspend fun delete(fileItem: MementoFileItem, permanentDelete: Boolean) {
        if (permanentDelete) {
            // Deletes by id in one call, for a file and a folder alike.
            send(HttpMethod.Delete, "$filesAddress/${fileItem.location.provideFileId()}")
        } else {
            trash(fileItem.location.provideFileId())
        }
    }

    private suspend fun trash(fileId: String) {
        // Trashing is a metadata patch that sets trashed; the item keeps its id.
        send(HttpMethod.Patch, "$filesAddress/$fileId", buildJsonObject { put("trashed", true) })
    }

    /**
     * The destination's id becomes the stop point for the whole recursion; the progress callback
     * is not called.
     */
    override suspend fun copyFileItem(
        sourceFileItem: MementoFileItem,
        destinationFolder: MementoFolder,
        newName: String?,
        overwrite: Boolean,
        modificationsToApply: Set<ModifyDuringTransfer>,
        progress: suspend (ULong) -> Unit
    ): MementoFileItem =
        transfer(sourceFileItem, destinationFolder, destinationFolder.location.provideFileId(), newName, overwrite, modificationsToApply, isCopy = true)

    /**
     * Same as copyFileItem, with isCopy false.
     */
    override suspend fun moveFileItem(
        sourceFileItem: MementoFileItem,
        destinationFolder: MementoFolder,
        newName: String?,
        overwrite: Boolean,
        modificationsToApply: Set<ModifyDuringTransfer>,
        progress: suspend (ULong) -> Unit
    ): MementoFileItem =
        transfer(sourceFileItem, destinationFolder, destinationFolder.location.provideFileId(), newName, overwrite, modificationsToApply, isCopy = false)

    /**
     * Copies or moves an item into destination, under the name FileItemTransferUtil picks (a Google
     * document stays one, so it gains no extension). A file whose name is taken there replaces the
     * file of that name, which goes to the trash, when overwrite is set (for this item only, not its
     * children) and throws CannotOverwriteException otherwise. A folder whose name is taken is merged
     * into the folder of that name. Drive copies files only, so a folder is copied item by item; a
     * moved folder goes in one call unless it merges. As in LocalStorageController, the subfolders of
     * the folder at stopAtFileId (the destination) are not descended, so copying a folder into its
     * own subtree ends.
     */
    private suspend fun transfer(
        source: MementoFileItem,
        destination: MementoFolder,
        stopAtFileId: String,
        newName: String?,
        overwrite: Boolean,
        modificationsToApply: Set<ModifyDuringTransfer>,
        isCopy: Boolean
    ): MementoFileItem {
        // Every step below works on this Drive id.
        val sourceId = source.location.provideFileId()
        // The modification for this item is found by Drive id; if two match, singleOrNull yields
        // null and none applies.
        val modification = modificationsToApply.singleOrNull { it.fileItem.location.provideFileId() == sourceId }
        val name = FileItemTransferUtil.determineName(source.name, newName, modification?.newName, null)
        // Looked up once; both the folder merge and the file overwrite read from this list.
        val sameName = childrenNamed(destination, name)
        if (source is MementoFolder) {
            // Only the first folder of that name is merged into.
            val mergeFolder = sameName.firstOrNull { it.mimeType == FOLDER_MIME_TYPE }?.toItem(destination) as MementoFolder?
            if (!isCopy && mergeFolder == null) {
                // A move with no folder to merge into reparents the whole folder in one call,
                // keeping its id and contents.
                return moveFile(sourceId, name, destination)
            }
            // Without a folder to merge into, a copy creates a new folder of the chosen name.
            val target = mergeFolder ?: createFolderNamed(name, destination)
            listFiles(source).forEach { child ->
                if (child is MementoFile || sourceId != stopAtFileId) {
                    // Files are always transferred, but subfolders are skipped inside the folder
                    // whose id is stopAtFileId, so a folder copied into itself gets its files and
                    // not the new copy. Children keep their own names and no overwrite, though
                    // modifications naming them by id still apply.
                    transfer(child, target, stopAtFileId, null, false, modificationsToApply, isCopy)
                }
            }
            if (!isCopy) {
                // After a merging move, the emptied source folder is deleted for good in one call
                // rather than trashed.
                send(HttpMethod.Delete, "$filesAddress/$sourceId")
            }
            // The result is the merged or newly created folder, not the source.
            return target
        }
        // Only an existing non-folder counts; either the call's overwrite or the modification's
        // overwrite allows replacing it.
        sameName.firstOrNull { it.mimeType != FOLDER_MIME_TYPE }?.let { existing ->
            if (!(overwrite || modification?.overwrite == true)) {
                throw AccountCommunicatorExceptions.CannotOverwriteException(name)
            }
            // The replaced file goes to the trash before the copy or move, so it can still be
            // restored there if the transfer fails.
            trash(existing.id)
        }
        return if (isCopy) {
            // Drive's copy call, with the chosen name and the destination as the only parent.
            fileCall(HttpMethod.Post, "$filesAddress/$sourceId/copy", metadata(name, destination)).toItem(destination)
        } else {
            moveFile(sourceId, name, destination)
        }
    }

    private suspend fun moveFile(fileId: String, name: String, destination: MementoFolder): MementoFileItem {
        // Drive moves an item by changing its parents, and every current parent is removed: an
        // item in folders a and b gets removeParents=a,b.
        val formerParents = getFileResource(fileId).parents.orEmpty().joinToString(",")
        // The metadata carries no parent, since the parent change goes through the query
        // parameters; name sets the new name.
        return fileCall(HttpMethod.Patch, "$filesAddress/$fileId", metadata(name, null)) {
            parameter("addParents", destination.location.provideFileId())
            parameter("removeParents", formerParents)
        }.toItem(destination)
    }

    override suspend fun rename(fileItem: MementoFileItem, newName: String): MementoFileItem {
        // The !! requires a parent, so a root item cannot be renamed this way.
        checkIfCreateOrRenameIsPossible(newName, fileItem.parent!!, fileItem)
        return fileCall(HttpMethod.Patch, "$filesAddress/${fileItem.location.provideFileId()}", metadata(newName, null)).toItem(fileItem.parent)
    }

    /**
     * Drive tells names apart by case, so only exact duplicates among the items are problems; the
     * space needed is checked unless the Drive is unlimited.
     */
    override suspend fun checkIfTransferIsPossible(
        sourceSet: Set<MementoFileItem>,
        targetFolder: MementoFolder,
        isCopy: Boolean
    ): List<FileOperationProblem> {
        val files = sourceSet.filterIsInstance<MementoFile>()
        // Each folder's full subtree is loaded through its own controller, which may belong to
        // another storage.
        val subtrees = sourceSet.filterIsInstance<MementoFolder>().map { it.storageController!!.loadFullSubtree(it) }
        // Sums the bytes of the loose files and of every subtree.
        val sourceSize = files.fold(0UL) { sum, file -> sum + file.size } + subtrees.fold(0UL) { sum, subtree -> sum + DefaultCheckers.calculateSize(subtree) }
        val storageInfo = getStorageInfo()
        // Naming problems of files and subtrees, duplicates among the selected items and, for a
        // limited Drive, lack of space are gathered together.
        val sourceProblems = files.flatMap { NamingRules.nameRuleChecker.namingProblemsSingle(it.name, it) } +
                subtrees.flatMap { NamingRules.nameRuleChecker.namingProblems(it) } +
                DefaultCheckers.checkLevelForDuplicates(sourceSet) +
                if (storageInfo.unlimitedStorage) emptyList() else DefaultCheckers.checkIfSpaceIsSufficient(sourceSize, storageInfo.freeSize)
        // Problems with the sources themselves are returned without checking the target.
        if (sourceProblems.isNotEmpty()) {
            return sourceProblems
        }
        return DefaultCheckers.transferProblems(sourceSet, subtrees, targetFolder)
    }

    override suspend fun checkIfCreateOrRenameIsPossible(name: String, parent: MementoFileItem, source: MementoFileItem?) {
        // With ignoreCase false, Name and name may sit side by side in one folder.
        NamingRules.nameRuleChecker.checkCreateOrRename(name, parent, source, ignoreCase = false)
    }

    /**
     * Builds the subtree through the folder's own loadAllChildren.
     */
    override suspend fun loadFullSubtree(source: MementoFolder): MementoFolderWithFullSubtree = source.loadAllChildren()

    /**
     * Items whose name holds query, anywhere in the Drive, or, given startingPath (a folder's id),
     * in that folder. A result becomes an item with its parent folder, read when asked for.
     */
    override suspend fun search(startingPath: String?, query: String): Flow<MementoSearchResult> = flow {
        // Adds a parent filter only when a folder id is given, so such a search covers the
        // folder's direct children only.
        val inFolder = startingPath?.let { " and ${quoted(it)} in parents" } ?: ""
        // Results are emitted page by page as Drive returns them.
        forEachPage("name contains ${quoted(query)} and trashed = false$inFolder") { page ->
            page.forEach { file ->
                val parentId = file.parents?.firstOrNull()
                // Only the file's first parent is used, and an item without a parent gets a parent
                // location with an empty id. The parent folder is read only when the result is
                // turned into an item, one extra request per conversion.
                emit(MementoSearchResult(
                    name = file.name,
                    resultLocation = file.toItem(null).location,
                    parentLocation = GoogleDriveFileLocation(parentId ?: "", FOLDER_MIME_TYPE),
                    lastTouched = file.modifiedTime?.let { Instant.parse(it) },
                    isFolder = file.mimeType == FOLDER_MIME_TYPE,
                    isShared = file.shared ?: false,
                    convertToMementoFileItem = { file.toItem(parentId?.let { getFileResource(it).toItem(null) as MementoFolder }) }
                ))
            }
        }
    }

    override suspend fun getItemMetadata(item: MementoFileItem): FileItemMetadata {
        // Reads the file afresh from Drive, so the dates are current even if the item is stale.
        val file = getFileResource(item.location.provideFileId())
        // Missing dates become Instant.DISTANT_PAST, and the path comes from the item, not from
        // Drive.
        return FileItemMetadata(
            name = file.name,
            path = item.getDescriptivePathString(),
            dateCrated = file.createdTime?.let { Instant.parse(it) } ?: Instant.DISTANT_PAST,
            lastModified = file.modifiedTime?.let { Instant.parse(it) } ?: Instant.DISTANT_PAST,
            fileType = FileExtensionHelper.getFileType(item)
        )
    }
}
