/*
 * Connects the program's storage interface to a OneDrive account over Microsoft Graph. Every Graph
 * request goes through call, which adds the token unless told not to and turns Graph's error
 * statuses into exceptions. Every Graph item passes through toMementoFileItem to become a
 * MementoFile or MementoFolder, and listings and searches follow Graph's page links through
 * pagedItems. Copies and moves run in transfer, which merges into a same-named folder one item at
 * a time and otherwise lets Graph move the item or copy it while a monitor is polled. Both upload
 * entry points end in upload, which drives a resumable upload session kept in a
 * VolatileUploadState and checks the result's hashes; downloads read the item's download address
 * with a Range header.
 */
package com.evrinor.memento.common.components

import com.evrinor.identity.client.common.component.DONT_SIGN_ATTRIBUTE_KEY
import com.evrinor.memento.common.components.file_validation.DefaultCheckers
import com.evrinor.memento.common.components.file_validation.FileNameProblemException
import com.evrinor.memento.common.components.file_validation.FileOperationProblem
import com.evrinor.memento.common.components.file_validation.NameRuleChecker
import com.evrinor.memento.common.components.file_validation.SupportedPlatforms
import com.evrinor.memento.common.components.microsoft.MicrosoftCopyStatus
import com.evrinor.memento.common.components.microsoft.MicrosoftDrive
import com.evrinor.memento.common.components.microsoft.MicrosoftFileItem
import com.evrinor.memento.common.components.microsoft.MicrosoftFolder
import com.evrinor.memento.common.components.microsoft.MicrosoftSharedFiles
import com.evrinor.memento.common.components.microsoft.MicrosoftUploadStatus
import com.evrinor.memento.common.components.microsoft.thumbnails.MicrosoftThumbnailResponse
import com.evrinor.memento.common.model.FileHashAndAlgorithm
import com.evrinor.memento.common.model.MementoFileHash
import com.evrinor.memento.common.model.MicrosoftHashAlgorithm
import com.evrinor.memento.common.model.MicrosoftHashType
import com.evrinor.memento.common.model.MicrosoftStorageHashAlgorithmFactory
import com.evrinor.memento.common.model.SourceAndCalculatedHashesNotMatchingException
import com.evrinor.memento.common.model.files.FileItemMetadata
import com.evrinor.memento.common.model.files.FileTransferStep
import com.evrinor.memento.common.model.files.MementoDrive
import com.evrinor.memento.common.model.files.MementoFile
import com.evrinor.memento.common.model.files.MementoFileItem
import com.evrinor.memento.common.model.files.MementoFileOwner
import com.evrinor.memento.common.model.files.MementoFolder
import com.evrinor.memento.common.model.files.MementoFolderWithFullSubtree
import com.evrinor.memento.common.model.files.MementoSearchResult
import com.evrinor.memento.common.model.files.MementoSharedRoot
import com.evrinor.memento.common.model.files.MementoStorageInformation
import com.evrinor.memento.common.model.files.ModifyDuringTransfer
import com.evrinor.memento.common.model.files.OneDriveFileLocation
import com.evrinor.memento.common.usecase.remote_storage.SupportedStorageProviderType
import com.evrinor.memento.common.util.FileExtensionHelper
import com.evrinor.memento.common.util.FileItemTransferUtil
import com.evrinor.memento.common.util.OkioSimpleSink
import com.evrinor.memento.common.util.OkioSimpleSource
import com.evrinor.memento.common.util.OkioTransferChannel
import io.ktor.client.HttpClient
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.ServerResponseException
import io.ktor.client.plugins.expectSuccess
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.client.request.prepareGet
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
import io.ktor.http.encodeURLPath
import io.ktor.http.encodeURLPathPart
import io.ktor.http.isSuccess
import io.ktor.utils.io.readAvailable
import java.util.Base64
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.datetime.Instant
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject
import localConfig.LocalConfig
import okio.Buffer
import org.kodein.di.DI
import org.kodein.di.bind
import org.kodein.di.factory
import org.kodein.di.instance

/**
 * Registers a factory: each lookup with a StorageControllerConfiguration builds a new controller
 * for that id, sharing the container's HttpClient and Json.
 */
fun DI.MainBuilder.oneDriveRemoteStorageProviderDI() {
    bind<OneDriveRemoteStorageController> {
        factory { param: StorageControllerConfiguration ->
            val client: HttpClient = instance()
            val json: Json = instance()
            OneDriveRemoteStorageController(param.storageControllerId, client, json, param.remoteStorageProvider)
        }
    }
}

/**
 * A OneDrive account, over Microsoft Graph v1.0 (below the setting microsoftApiAddress, by default
 * Microsoft's). Each call carries the account's access token from the provider's record; Graph's
 * refusal of it (401) is thrown as AccountCommunicatorExceptions.InvalidToken, so the storage
 * sub-machine refreshes the token and tries again. A missing item surfaces as
 * FileItemDoesNotExistException, a taken name as FileItemAlreadyExistsException.
 */
@OptIn(ExperimentalUnsignedTypes::class)
class OneDriveRemoteStorageController(
    override val storageId: String,
    private val httpClient: HttpClient,
    json: Json,
    private val remoteStorageProvider: RemoteStorageProvider,
) : RemoteStorageController {

    /**
     * OneDrive's rules for names: Windows' characters and endings, and its own reserved names.
     */
    object NamingRules {
        val forbiddenCharacters: List<String> = listOf("\"", "*", ":", "<", ">", "?", "/", "\\", "|")
        val forbiddenEndingCharacters: List<String> = listOf(" ", ".")
        /**
         * COM0 through COM9 and LPT0 through LPT9 are added to the seven fixed names, so the list
         * holds 27 entries.
         */
        val forbiddenNames: List<String> = listOf(".lock", "CON", "PRN", "AUX", "NUL", "_vti_", "desktop.ini") +
                (0..9).flatMap { listOf("COM$it", "LPT$it") }

        // Below the lists, which it reads when the object is initialised.
        val nameRuleChecker: NameRuleChecker =
            NameRuleChecker(forbiddenCharacters, forbiddenEndingCharacters, forbiddenNames, SupportedPlatforms.WINDOWS)
    }

    companion object {
        /**
         * Graph takes the pieces of an upload in multiples of 320 KiB.
         */
        const val UPLOAD_CHUNK_SIZE = 10 * 320 * 1024

        val graphAddress: String
            get() = (LocalConfig.setting("microsoftApiAddress") ?: "https://graph.microsoft.com") + "/v1.0"
    }

    // Graph sends many fields the data classes leave out.
    private val graphJson = Json(json) { ignoreUnknownKeys = true }

    /**
     * One Graph call: a path under graphAddress or a whole address (the next page, an upload
     * session, a copy monitor). Graph's own addresses for sessions and monitors take no token.
     */
    private suspend fun call(
        method: HttpMethod,
        url: String,
        body: JsonElement? = null,
        authorized: Boolean = true,
        configure: HttpRequestBuilder.() -> Unit = {},
    ): HttpResponse {
        // The account's record must exist and hold a token; on a 401 this same token object goes
        // into InvalidToken.
        val token = remoteStorageProvider.getCurrentRecordForStorageController(storageId).authorizationAndRefreshToken!!
        // An address starting with "http" (https too) is used as it is; anything else is a path,
        // so "/me/drive" becomes graphAddress + "/me/drive".
        val response = httpClient.request(if (url.startsWith("http")) url else graphAddress + url) {
            this.method = method
            // Ktor is told not to throw by itself, so the checks below decide which exception a
            // failing status becomes.
            expectSuccess = false
            if (authorized) {
                header(HttpHeaders.Authorization, "Bearer ${token.token}")
            }
            body?.let { setBody(TextContent(it.toString(), ContentType.Application.Json)) }
            // Runs after the defaults above, so a caller's body, headers and attributes are
            // applied last.
            configure()
        }
        // These three statuses are checked first and become the program's own exceptions; any
        // other status falls through to the range checks.
        when (response.status) {
            HttpStatusCode.Unauthorized -> throw AccountCommunicatorExceptions.InvalidToken(token)
            HttpStatusCode.NotFound -> throw AccountCommunicatorExceptions.FileItemDoesNotExistException(url)
            HttpStatusCode.Conflict -> throw AccountCommunicatorExceptions.FileItemAlreadyExistsException()
        }
        // The remaining failures keep Graph's response text: 500 and above as a server error, any
        // other status outside 200 to 299 as a client error.
        if (response.status.value >= 500) {
            throw ServerResponseException(response, response.bodyAsText())
        } else if (!response.status.isSuccess()) {
            throw ClientRequestException(response, response.bodyAsText())
        }
        return response
    }

    /**
     * Reads the whole body as text before decoding; unknown fields are skipped through graphJson.
     */
    private suspend inline fun <reified T> HttpResponse.decode(): T = graphJson.decodeFromString(bodyAsText())

    /**
     * Addresses an item by drive id and item id, such as "/drives/d1/items/i9", so it also reaches
     * items in drives other than the account's own.
     */
    private fun itemUrl(item: MementoFileItem) =
        "/drives/${item.location.provideDriveId()}/items/${item.location.provideFileId()}"

    /**
     * A child of parent by its name; an action on it follows a further colon.
     */
    private fun childUrl(parent: MementoFolder, name: String) = "${itemUrl(parent)}:/${name.encodeURLPathPart()}"

    private fun conflictBehavior(overwrite: Boolean) = "@microsoft.graph.conflictBehavior=${if (overwrite) "replace" else "fail"}"

    /**
     * The items of a listing, page after page as @odata.nextLink leads.
     */
    private fun pagedItems(url: String): Flow<MicrosoftFileItem> = flow {
        // The flow is cold, so each collection starts again at the first page. The next links are
        // whole addresses, which call uses unchanged.
        var next: String? = url
        while (next != null) {
            val page = call(HttpMethod.Get, next).decode<MicrosoftFolder>()
            // A page without a value list counts as empty, and its next link is still followed.
            page.value.orEmpty().forEach { emit(it) }
            next = page.odataNextLink
        }
    }

    /**
     * Graph's paths read "/drive/root:/folder/name"; the root has none.
     */
    private fun MicrosoftFileItem.path(): String =
        parentReference?.path?.let { "$it/$name" } ?: ("/drive/root:" + if (parentReference?.id == null) "" else "/$name")

    private fun MicrosoftFileItem.toMementoFileItem(parent: MementoFolder?): MementoFileItem {
        // The drive id comes from Graph's parentReference, else from the parent folder; an item
        // with neither gets an empty drive id.
        val location = OneDriveFileLocation(parentReference?.driveId ?: parent?.location?.provideDriveId() ?: "", id, path())
        // The file system time is preferred over the item's own modification time. Both are
        // ISO-8601 strings read by Instant.parse, and with neither present the item has no time.
        val lastTouched = (fileSystemInfo?.lastModifiedDateTime ?: lastModifiedDateTime)?.let { Instant.parse(it) }
        val owner = shared?.owner?.user?.displayName?.let { MementoFileOwner(it) }
        // An item is a folder exactly when Graph sends a folder facet; anything else becomes a
        // file, including an item with neither facet.
        return if (folder != null) {
            MementoFolder(storageId, this@OneDriveRemoteStorageController, name ?: "", location, parent, owner, shared != null, lastTouched)
        } else {
            // Graph's QuickXor hash arrives as Base64 and is decoded to the raw bytes that upload
            // compares with its own running hash. Without it the file carries no hash.
            val hash = file?.hashes?.quickXorHash?.let {
                FileHashAndAlgorithm(MementoFileHash(Base64.getDecoder().decode(it).asUByteArray()), MicrosoftStorageHashAlgorithmFactory(MicrosoftHashType.QUICK_XOR))
            }
            // A missing size counts as 0 bytes; the item counts as shared whenever Graph sends a
            // shared facet.
            MementoFile(storageId, this@OneDriveRemoteStorageController, name ?: "", (size ?: 0).toULong(), hash, location, parent, owner, shared != null, lastTouched)
        }
    }

    private suspend fun getDrive(): MicrosoftDrive = call(HttpMethod.Get, "/me/drive").decode()

    override suspend fun getStorageInfo(): MementoStorageInformation {
        val drive = getDrive()
        // Missing quota values count as 0, and a missing owner name falls back to the provider's
        // presentable name.
        return MementoStorageInformation(
            displayName = drive.owner?.user?.displayName ?: SupportedStorageProviderType.MICROSOFT_ONEDRIVE.presentableName,
            driveType = SupportedStorageProviderType.MICROSOFT_ONEDRIVE,
            totalSize = (drive.quota?.total ?: 0).toULong(),
            freeSize = (drive.quota?.remaining ?: 0).toULong(),
            usedSize = (drive.quota?.used ?: 0).toULong(),
        )
    }

    /**
     * Only the account's own drive is listed; items shared by others are reached through
     * getSharedRootFolder.
     */
    override suspend fun getDriveList(): List<MementoDrive> =
        listOf(MementoDrive(this, SupportedStorageProviderType.MICROSOFT_ONEDRIVE.presentableName, getDrive().id))

    override suspend fun getPersonalRootFolder(): MementoFolder =
        call(HttpMethod.Get, "/me/drive/root").decode<MicrosoftFileItem>().toMementoFileItem(null) as MementoFolder

    override suspend fun getRootFolder(mementoDrive: MementoDrive): MementoFolder =
        call(HttpMethod.Get, "/drives/${mementoDrive.driveId}/root").decode<MicrosoftFileItem>().toMementoFileItem(null) as MementoFolder

    /**
     * The items others share with this account; each lies in its owner's drive.
     */
    override suspend fun getSharedRootFolder(): MementoSharedRoot =
        MementoSharedRoot(call(HttpMethod.Get, "/me/drive/sharedWithMe").decode<MicrosoftSharedFiles>().value.orEmpty().mapNotNull {
            // Entries without a remoteItem are dropped. The rest have no parent folder, so their
            // drive id comes from the remote item's parentReference alone.
            it.remoteItem?.toMementoFileItem(null)
        })

    /**
     * All pages are read into memory before any item is converted, and every child gets folder as
     * its parent.
     */
    override suspend fun listFiles(folder: MementoFolder): List<MementoFileItem> =
        pagedItems("${itemUrl(folder)}/children").toList().map { it.toMementoFileItem(folder) }

    /**
     * Graph reports changes only to a public web address, which a desktop has not: a OneDrive
     * folder is read again when it is opened.
     */
    override suspend fun watchFolderForChanges(folder: MementoFolder, onChange: suspend () -> Unit) {}

    /**
     * Nothing to stop, since watchFolderForChanges starts nothing.
     */
    override suspend fun stopWatchingFolderForChanges(folder: MementoFolder) {}

    override suspend fun createFolder(name: String, parentFolder: MementoFolder): MementoFolder {
        checkIfCreateOrRenameIsPossible(name, parentFolder, null)
        val body = buildJsonObject {
            put("name", name)
            // The empty folder object makes Graph create a folder instead of a file.
            putJsonObject("folder") {}
            // With fail, an existing name comes back as 409, which call turns into
            // FileItemAlreadyExistsException.
            put("@microsoft.graph.conflictBehavior", "fail")
        }
        return call(HttpMethod.Post, "${itemUrl(parentFolder)}/children", body).decode<MicrosoftFileItem>().toMementoFileItem(parentFolder) as MementoFolder
    }

    /**
     * Graph finds the child by its name. If the name belongs to a folder, the cast gives null and
     * the name is reported missing; an unknown name gives 404, which is reported with the address
     * instead.
     */
    override suspend fun getFile(parentFolder: MementoFolder, fileName: String): MementoFile =
        call(HttpMethod.Get, childUrl(parentFolder, fileName)).decode<MicrosoftFileItem>().toMementoFileItem(parentFolder) as? MementoFile
            ?: throw AccountCommunicatorExceptions.FileItemDoesNotExistException(fileName)

    /**
     * Mirrors getFile: if the name belongs to a file, it is reported missing.
     */
    override suspend fun getFolder(parentFolder: MementoFolder, folderName: String): MementoFolder =
        call(HttpMethod.Get, childUrl(parentFolder, folderName)).decode<MicrosoftFileItem>().toMementoFileItem(parentFolder) as? MementoFolder
            ?: throw AccountCommunicatorExceptions.FileItemDoesNotExistException(folderName)

    /**
     * OneDrive keeps what is deleted in its recycle bin: the items are never deleted for good here.
     */
    override suspend fun delete(fileItem: MementoFileItem, permanentDelete: Boolean) {
        // Only the status matters here; the response body is never read.
        call(HttpMethod.Delete, itemUrl(fileItem))
    }

    override suspend fun rename(fileItem: MementoFileItem, newName: String): MementoFileItem {
        // An item found by search or shared with the account has no parent to check against.
        val parent = fileItem.parent
        if (parent != null) {
            checkIfCreateOrRenameIsPossible(newName, parent, fileItem)
        } else {
            // Without a parent, only the name itself is checked, not clashes with siblings; any
            // problem found is thrown as FileNameProblemException.
            NamingRules.nameRuleChecker.namingProblemsSingle(newName, fileItem).let { if (it.isNotEmpty()) throw FileNameProblemException(it) }
        }
        // Only the name is sent, so the item stays where it is; the result keeps the original
        // parent.
        return call(HttpMethod.Patch, itemUrl(fileItem), buildJsonObject { put("name", newName) })
            .decode<MicrosoftFileItem>().toMementoFileItem(fileItem.parent)
    }

    override suspend fun copyFileItem(
        sourceFileItem: MementoFileItem,
        destinationFolder: MementoFolder,
        newName: String?,
        overwrite: Boolean,
        modificationsToApply: Set<ModifyDuringTransfer>,
        progress: suspend (ULong) -> Unit
    ): MementoFileItem = transfer(true, sourceFileItem, destinationFolder, newName, overwrite, modificationsToApply).also {
        // Progress is reported once, after the copy is done: the file's size, or 0 for a folder.
        progress((it as? MementoFile)?.size ?: 0UL)
    }

    /**
     * A move never calls progress.
     */
    override suspend fun moveFileItem(
        sourceFileItem: MementoFileItem,
        destinationFolder: MementoFolder,
        newName: String?,
        overwrite: Boolean,
        modificationsToApply: Set<ModifyDuringTransfer>,
        progress: suspend (ULong) -> Unit
    ): MementoFileItem = transfer(false, sourceFileItem, destinationFolder, newName, overwrite, modificationsToApply)

    /**
     * Graph copies and moves a whole item; a folder whose name the destination already holds is
     * merged into that one, item by item, as the local storage does.
     */
    private suspend fun transfer(
        isCopy: Boolean,
        source: MementoFileItem,
        destination: MementoFolder,
        newName: String?,
        overwrite: Boolean,
        modificationsToApply: Set<ModifyDuringTransfer>,
    ): MementoFileItem {
        // A modification applies only when exactly one entry names this source's location; none or
        // several leave it null.
        val modification = modificationsToApply.singleOrNull { it.fileItem.location == source.location }
        // FileItemTransferUtil picks between newName, the modification's name and the source's own
        // name, given the source location's additional export extension.
        val name = FileItemTransferUtil.determineName(source.name, newName, modification?.newName, source.location.additionalExportExtension())
        // Replacement is allowed when either the caller or the item's modification asks for it;
        // otherwise a clash fails with 409.
        val conflict = conflictBehavior(overwrite || modification?.overwrite == true)
        // Only a folder can be merged, and only into a destination folder of exactly that name. A
        // file of that name, or no match at all, leaves mergeFolder null.
        val mergeFolder = (source as? MementoFolder)?.let {
            destination.listFileItems().filterIsInstance<MementoFolder>().singleOrNull { it.name == name }
        }
        if (source is MementoFolder && mergeFolder != null) {
            // Each child goes into the existing folder under its own name, with overwrite only if
            // its own modification asks for it. A child folder whose name is taken is merged the
            // same way, level by level.
            source.listFileItems().forEach { transfer(isCopy, it, mergeFolder, null, false, modificationsToApply) }
            if (!isCopy) {
                // For a move, the source folder is deleted once all its children have been moved
                // out.
                delete(source)
            }
            // The existing folder is returned as it was listed; it is not read again.
            return mergeFolder
        }
        // Graph takes the destination as a parentReference holding both drive id and item id, plus
        // the name, so the item can land in another drive.
        val target = buildJsonObject {
            putJsonObject("parentReference") {
                put("driveId", destination.location.provideDriveId())
                put("id", destination.location.provideFileId())
            }
            put("name", name)
        }
        if (!isCopy) {
            // A move is a single PATCH of the item's parent and name, and Graph answers with the
            // moved item.
            return call(HttpMethod.Patch, "${itemUrl(source)}?$conflict", target).decode<MicrosoftFileItem>().toMementoFileItem(destination)
        }
        // A copy runs in the background: its monitor (no token) tells when it is done.
        val monitor = call(HttpMethod.Post, "${itemUrl(source)}/copy?$conflict", target).headers[HttpHeaders.Location]!!
        // Polls until Graph reports completed or failed. Any other status waits 500 ms and asks
        // again, and the loop ends only on those two.
        while (true) {
            // The monitor address is Graph's own, so it is asked without a token.
            val status = call(HttpMethod.Get, monitor, authorized = false).decode<MicrosoftCopyStatus>()
            // On completion, the new item is read by its resourceId in the destination's drive.
            when (status.status) {
                "completed" -> return call(HttpMethod.Get, "/drives/${destination.location.provideDriveId()}/items/${status.resourceId}")
                    .decode<MicrosoftFileItem>().toMementoFileItem(destination)
                "failed" -> throw AccountCommunicatorExceptions.OperationCannotBePerformed()
            }
            delay(500)
        }
    }

    override suspend fun checkIfTransferIsPossible(
        sourceSet: Set<MementoFileItem>,
        targetFolder: MementoFolder,
        isCopy: Boolean
    ): List<FileOperationProblem> {
        // OneDrive compares names ignoring case, so capitalisation clashes count everywhere;
        // items from a OneDrive already keep its rules.
        val sourceFileProblems = mutableListOf<FileOperationProblem>()
        // The chosen items themselves are checked for duplicate names and for names that differ
        // only in case, whichever storage they come from.
        sourceFileProblems += DefaultCheckers.checkLevelForDuplicates(sourceSet)
        sourceFileProblems += DefaultCheckers.checkLevelForCapitalisation(sourceSet)
        val subtreeList = mutableListOf<MementoFolderWithFullSubtree>()
        var sourceSize = 0UL
        sourceSet.forEach { item ->
            val checkNames = item.storageController !is OneDriveRemoteStorageController
            // Items that already sit in a OneDrive skip the name rules and subtree checks below,
            // but still count toward the size.
            when (item) {
                is MementoFile -> {
                    sourceSize += item.size
                    if (checkNames) {
                        sourceFileProblems += NamingRules.nameRuleChecker.namingProblemsSingle(item.name, item)
                    }
                }
                is MementoFolder -> {
                    // A folder's whole subtree is loaded through its own controller, which may
                    // belong to another storage; the subtree is kept for the target checks at the
                    // end.
                    val fullSubtree = item.storageController!!.loadFullSubtree(item)
                    subtreeList += fullSubtree
                    sourceSize += DefaultCheckers.calculateSize(fullSubtree)
                    if (checkNames) {
                        sourceFileProblems += DefaultCheckers.checkForSourceDuplicates(fullSubtree) +
                                DefaultCheckers.checkForCapitalisation(fullSubtree) +
                                NamingRules.nameRuleChecker.namingProblems(fullSubtree)
                    }
                }
            }
        }
        // The total of all files, subtrees included, is compared with this account's free space,
        // read afresh from Graph.
        sourceFileProblems += DefaultCheckers.checkIfSpaceIsSufficient(sourceSize, getStorageInfo().freeSize)
        // Problems with the sources are returned on their own; the checks against the target run
        // only when the sources have none.
        if (sourceFileProblems.isNotEmpty()) {
            return sourceFileProblems
        }
        return DefaultCheckers.transferProblems(sourceSet, subtreeList, targetFolder)
    }

    override suspend fun checkIfCreateOrRenameIsPossible(name: String, parent: MementoFileItem, source: MementoFileItem?) {
        // Names that differ only in case count as the same name.
        NamingRules.nameRuleChecker.checkCreateOrRename(name, parent, source, ignoreCase = true)
    }

    override suspend fun loadFullSubtree(source: MementoFolder): MementoFolderWithFullSubtree = source.loadAllChildren()

    /**
     * Graph's search (by name and content) below startingPath, a path from the root such as
     * "/Documents", or below the root.
     */
    override suspend fun search(startingPath: String?, query: String): Flow<MementoSearchResult> {
        // A startingPath of "/My Documents" gives "/me/drive/root:/My%20Documents:", addressing
        // that folder by path; null searches from the root.
        val base = startingPath?.let { "/me/drive/root:${it.encodeURLPath()}:" } ?: "/me/drive/root"
        // A single quote in the query is doubled before encoding, so "it's" becomes "it''s" inside
        // q='...'.
        return pagedItems("$base/search(q='${query.replace("'", "''").encodeURLPathPart()}')").map { item ->
            val result = item.toMementoFileItem(null)
            val parentReference = item.parentReference
            // Results are converted with no parent folder, and the parent's location comes from
            // parentReference, with empty id and path where Graph sends none. The same converted
            // object is handed out on every call of convertToMementoFileItem.
            MementoSearchResult(
                name = result.name,
                resultLocation = result.location,
                parentLocation = OneDriveFileLocation(result.location.provideDriveId(), parentReference?.id ?: "", parentReference?.path ?: ""),
                lastTouched = result.lastTouched,
                isFolder = result is MementoFolder,
                isShared = result.isShared,
                convertToMementoFileItem = { result },
            )
        }
    }

    override suspend fun getItemMetadata(item: MementoFileItem): FileItemMetadata {
        // The item is read again from Graph, so the dates and path are current.
        val graphItem = call(HttpMethod.Get, itemUrl(item)).decode<MicrosoftFileItem>()
        // The path is whatever follows the first colon of Graph's parent path: "/drive/root:/Docs"
        // gives "/Docs", and "/drive/root:" gives "/". Only the file system times are used, and a
        // missing one becomes DISTANT_PAST.
        return FileItemMetadata(
            name = graphItem.name,
            path = graphItem.parentReference?.path?.substringAfter(":")?.ifEmpty { "/" },
            dateCrated = graphItem.fileSystemInfo?.createdDateTime?.let { Instant.parse(it) } ?: Instant.DISTANT_PAST,
            lastModified = graphItem.fileSystemInfo?.lastModifiedDateTime?.let { Instant.parse(it) } ?: Instant.DISTANT_PAST,
            fileType = FileExtensionHelper.getFileType(item),
        )
    }

    override suspend fun getThumbnailLink(file: MementoFile): String? =
        call(HttpMethod.Get, "${itemUrl(file)}/thumbnails").decode<MicrosoftThumbnailResponse>().value?.firstOrNull()?.let {
            // Only the first thumbnail set is used, preferring medium, then large, then small; no
            // set or no size gives null.
            it.medium?.url ?: it.large?.url ?: it.small?.url
        }

    /**
     * Reads the file from startByte through the item's download address, which needs no token.
     */
    private suspend fun download(file: MementoFile, startByte: ULong, write: suspend (ByteArray, Int) -> Unit) {
        // A start at or past the end reads nothing and sends no request; startByte 100 of a
        // 100-byte file returns at once.
        if (startByte >= file.size) {
            return
        }
        // The download address is fetched with the token first, and the file must have one.
        val downloadUrl = call(HttpMethod.Get, itemUrl(file)).decode<MicrosoftFileItem>().downloadUrl!!
        httpClient.prepareGet(downloadUrl) {
            // This request does not go through call, so Ktor itself throws on a failing status.
            expectSuccess = true
            // An open-ended range asks for everything from startByte on, such as "bytes=1024-".
            header(HttpHeaders.Range, "bytes=$startByte-")
        }.execute { response ->
            val channel = response.bodyAsChannel()
            // One buffer is reused for every read, so write must use the bytes before it returns.
            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
            while (true) {
                val read = channel.readAvailable(buffer)
                // readAvailable gives -1 once the body is exhausted; a read of 0 bytes writes
                // nothing and the loop reads again.
                if (read < 0) break
                if (read > 0) write(buffer, read)
            }
        }
    }

    override suspend fun getFileData(file: MementoFile, startByte: ULong, parentCoroutine: CoroutineScope, okioSink: OkioSimpleSink) {
        // Only the first count bytes of the reused buffer are written.
        download(file, startByte) { bytes, count -> okioSink.writeData(bytes, 0, count) }
        // The sink is closed once download returns, which marks the end of the data.
        okioSink.close()
    }

    @Deprecated("New getFileData is used")
    override suspend fun getFileData(file: MementoFile, startByte: ULong, progress: (FileTransferStep, ULong) -> Unit): SourceBytesTransferredAndControl {
        val transfer = OkioTransferChannel(file.name)
        // Counting starts at startByte, so progress reports the position in the file rather than
        // the bytes of this run.
        var readSoFar = startByte
        progress(FileTransferStep.GETTING_DOWNLOAD_STREAM, startByte)
        // The download runs in the transfer's own scope, so this method returns while bytes are
        // still flowing.
        val job = transfer.coroutineScope.launch {
            download(file, startByte) { bytes, count ->
                transfer.writeData(bytes, 0, count)
                readSoFar += count.toULong()
                progress(FileTransferStep.DOWNLOADING, readSoFar)
            }
        }
        // A failed download ends the reader's wait.
        job.invokeOnCompletion { if (it != null) transfer.cancelTransfer() }
        // Cancelling stops both the download and the channel and reports the position reached,
        // such as 4096 after 4096 bytes from startByte 0.
        return SourceBytesTransferredAndControl(transfer, OldTransferControl {
            job.cancel()
            transfer.cancelTransfer()
            BytesTransferred(readSoFar)
        })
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
        // The trailing colon closes Graph's path form, so upload can append "/createUploadSession"
        // or "/content" as an action on the new name.
        upload(childUrl(parent, name) + ":", parent, fileSize, overwrite, expectedSourceHashAndAlgorithm, volatileUploadState) {
            okioSource.handleBytesReceived(UPLOAD_CHUNK_SIZE.toULong(), it)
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
    ): MementoFile = uploadFromTransferSource(childUrl(parent, name) + ":", parent, source, fileSize, overwrite, uploadState, expectedSourceHashAndAlgorithm, uploadControl, progress) {
        // uploadFromTransferSource calls this after the cancellation lambda is set.
        registerForResumeLambda()
    }

    /**
     * Uploads over an existing item addressed by its id: overwrite is on, and the upload starts
     * from byte 0 with no saved session.
     */
    override suspend fun updateFile(
        file: MementoFile,
        newData: SourceBytesTransferredAndControl,
        newFileSize: ULong,
        expectedSourceHashAndAlgorithm: FileHashAndAlgorithm?,
        uploadControl: UploadControl,
        progress: (ULong) -> Unit
    ): MementoFile = uploadFromTransferSource(itemUrl(file), file.parent, newData, newFileSize, true, BytesTransferredAndHash(0UL), expectedSourceHashAndAlgorithm, uploadControl, { progress(it) }) {}

    /**
     * An upload fed by an OkioTransferSource: uploadControl's cancellation stops the source and
     * gives the state to resume from.
     */
    private suspend fun uploadFromTransferSource(
        target: String,
        parent: MementoFolder?,
        source: SourceBytesTransferredAndControl,
        fileSize: ULong,
        overwrite: Boolean,
        uploadState: BytesTransferredAndHash,
        expectedSourceHashAndAlgorithm: FileHashAndAlgorithm?,
        uploadControl: UploadControl,
        progress: suspend (ULong) -> Unit,
        registerForResume: suspend () -> Unit,
    ): MementoFile {
        // When resuming, the running hashes continue from their saved states; a source hash exists
        // only when an expected hash names its algorithm.
        val volatileUploadState = VolatileUploadState(
            bytesTransferred = uploadState.bytesTransferred,
            currentSourceHash = expectedSourceHashAndAlgorithm?.storageHashAlgorithmFactory?.provideAlgorithm()?.also { hash ->
                uploadState.currentSourceHashState?.let { hash.initializeWithSpecificHash(it) }
            },
            currentUploadHashQuickXor = MicrosoftHashAlgorithm(MicrosoftHashType.QUICK_XOR).also { hash ->
                uploadState.currentUploadHashState?.quickXorRunningHash?.let { hash.initializeWithSpecificHash(it) }
            },
            uploadUrl = uploadState.uploadUrl,
        )
        // The source is cancelled first, and then the current state is handed back as a
        // BytesTransferredAndHash to resume from.
        uploadControl.setCancellationLambda {
            source.transferSource.cancelTransfer()
            volatileUploadState.snapshot().let {
                BytesTransferredAndHash(it.bytesTransferred, it.currentSourceHashState, it.currentUploadHashState, it.uploadUrl)
            }
        }
        // Registration comes only once cancellation can hand back a state.
        registerForResume()
        return upload(target, parent, fileSize, overwrite, expectedSourceHashAndAlgorithm, volatileUploadState, progress) {
            // The source is asked only for the bytes still missing: 10,000,000 − 3,276,800 =
            // 6,723,200 after one saved chunk.
            source.transferSource.handleBytesReceived(fileSize - uploadState.bytesTransferred, it)
        }
    }

    /**
     * Uploads to target (a new item's path or an item) through an upload session, in pieces of
     * UPLOAD_CHUNK_SIZE. The session and the bytes the session holds are kept in
     * volatileUploadState, whose upload address and byte count, when set, resume an earlier upload:
     * feed then delivers the file from that byte count on. Each piece goes into the running hashes
     * once Graph holds it; at the end the QuickXor hash of the bytes sent must equal the one Graph
     * reports for the file, and the source's hash the expected one, or the file is deleted.
     */
    private suspend fun upload(
        target: String,
        parent: MementoFolder?,
        fileSize: ULong,
        overwrite: Boolean,
        expectedSourceHashAndAlgorithm: FileHashAndAlgorithm?,
        volatileUploadState: VolatileUploadState,
        progress: suspend (ULong) -> Unit = {},
        feed: suspend (suspend (ByteArray) -> Unit) -> Unit,
    ): MementoFile {
        var uploaded: MicrosoftFileItem? = null
        // An empty file is written by one PUT with no body, such as
        // ".../items/i9:/a.txt:/content?@microsoft.graph.conflictBehavior=fail".
        if (fileSize == 0UL) {
            // An upload session takes no empty file.
            uploaded = call(HttpMethod.Put, "$target/content?${conflictBehavior(overwrite)}").decode<MicrosoftFileItem>()
        } else {
            // A saved address means a session from an earlier run. Without one, a new session is
            // created and its address saved at once, so an interruption from then on can resume
            // it.
            val resumedUrl = volatileUploadState.getUploadUrl()
            val uploadUrl = resumedUrl ?: call(HttpMethod.Post, "$target/createUploadSession", buildJsonObject {
                putJsonObject("item") { put("@microsoft.graph.conflictBehavior", if (overwrite) "replace" else "fail") }
            }).decode<JsonObject>()["uploadUrl"]!!.jsonPrimitive.content.also { volatileUploadState.setUploadUrl(it) }
            // position is this side's count of file bytes handled, which is the count feed starts
            // from.
            var position = volatileUploadState.getBytesTransferred()
            // Graph may hold more than was acknowledged before an interruption, never less.
            var held = if (resumedUrl == null) 0UL else {
                // A resumed session is asked, without a token, for the next range it expects; the
                // range's start is the number of bytes it holds, so "6553600-" gives 6,553,600.
                call(HttpMethod.Get, uploadUrl, authorized = false).decode<MicrosoftUploadStatus>()
                    .nextExpectedRanges.first().substringBefore('-').toULong()
            }
            // If the session holds less than the saved count, the bytes in between are never fed
            // again, since feed starts at position.
            if (held < position) {
                throw AccountCommunicatorExceptions.OperationCannotBePerformed()
            }
            // Collects the bytes feed delivers until a full chunk is ready.
            val pending = Buffer()
            suspend fun send(chunk: ByteArray) {
                // skip is the part of this chunk Graph already holds. With held 5,000,000,
                // position 3,276,800 and a full chunk, skip = 1,723,200, and the remaining
                // 1,553,600 bytes go as "bytes 5000000-6553599/size".
                val skip = minOf(held - position, chunk.size.toULong()).toInt()
                // A chunk Graph already holds in full is not sent, but is still counted and hashed
                // below.
                if (skip < chunk.size) {
                    val response = call(HttpMethod.Put, uploadUrl, authorized = false) {
                        // The program's client signs requests for the maker's servers; a chunk goes unsigned.
                        attributes.put(DONT_SIGN_ATTRIBUTE_KEY, true)
                        header(HttpHeaders.ContentRange, "bytes $held-${held + (chunk.size - skip).toULong() - 1UL}/$fileSize")
                        setBody(ByteArrayContent(chunk.copyOfRange(skip, chunk.size)))
                    }
                    // 202 means Graph expects more; any other success carries the finished item,
                    // which becomes the result.
                    if (response.status != HttpStatusCode.Accepted) {
                        uploaded = response.decode<MicrosoftFileItem>()
                    }
                }
                // position moves past the whole chunk, skipped part included, and held is never
                // left behind it.
                position += chunk.size.toULong()
                held = maxOf(held, position)
                // The two hashes and the saved count are updated together, and cancellation cannot
                // stop them halfway, so a saved state never counts bytes the hashes lack.
                withContext(NonCancellable) {
                    volatileUploadState.updateCurrentUploadHashQuickXor(chunk.asUByteArray())
                    volatileUploadState.updateCurrentSourceHash(chunk.asUByteArray())
                    volatileUploadState.setBytesTransferred(position)
                }
                // progress receives the position in the file after each chunk.
                progress(position)
            }
            feed { bytes ->
                pending.write(bytes)
                // Every chunk but the last is exactly UPLOAD_CHUNK_SIZE (3,276,800 bytes, ten
                // times 320 KiB); 7,000,000 bytes go as 3,276,800, 3,276,800 and 446,400.
                while (pending.size >= UPLOAD_CHUNK_SIZE) {
                    send(pending.readByteArray(UPLOAD_CHUNK_SIZE.toLong()))
                }
            }
            // What remains after feed returns is the file's last, shorter chunk.
            if (pending.size > 0) {
                send(pending.readByteArray())
            }
        }
        // The source ended before the file did.
        val item = uploaded ?: throw TransferPausedException()
        val result = item.toMementoFileItem(parent) as MementoFile
        val reportedHash = result.fileHashAndAlgorithm?.hash?.data
        val calculatedHash = volatileUploadState.finalizeCurrentUploadHashQuickXor()
        val calculatedSourceHash = volatileUploadState.finalizeCurrentSourceHash()
        // The QuickXor comparison needs a non-empty file and a hash from Graph; the source
        // comparison needs an expected hash. A mismatch in either fails the upload.
        if ((fileSize > 0UL && reportedHash != null && !(reportedHash contentEquals calculatedHash)) ||
            (expectedSourceHashAndAlgorithm != null && !(expectedSourceHashAndAlgorithm.hash.data contentEquals calculatedSourceHash))
        ) {
            // The uploaded file is deleted before the error is thrown.
            delete(result)
            throw SourceAndCalculatedHashesNotMatchingException()
        }
        return result
    }
}
