/*
 * Tests GoogleRemoteStorageController, built by its DI function, against the Drive of a shared
 * test server, using one account whose token comes from the OAuth flow. Through test, each case
 * runs in a new randomly named folder under that account's root with a 60 second timeout. upload
 * and download wrap the controller's transfer calls: upload hands over data in memory from a
 * simple source, and download collects a file through a transfer channel. The tests cover folder
 * handling, resumable and verified uploads, downloads from an offset, rename, copy, move with
 * merging, delete, search, space checks, metadata, export and token revocation.
 */
package com.evrinor.memento.common.components

import com.evrinor.common.client.components.ktorClientDI
import com.evrinor.memento.common.components.file_validation.FilesWithSameName
import com.evrinor.memento.common.components.file_validation.InsufficientStorageSpace
import com.evrinor.memento.common.components.file_validation.NameNotUniqueException
import com.evrinor.memento.common.model.FileHashAndAlgorithm
import com.evrinor.memento.common.model.GoogleHashAlgorithm
import com.evrinor.memento.common.model.GoogleStorageHashAlgorithmFactory
import com.evrinor.memento.common.model.MementoFileHash
import com.evrinor.memento.common.model.SourceAndCalculatedHashesNotMatchingException
import com.evrinor.memento.common.model.files.FileType
import com.evrinor.memento.common.model.files.GoogleDriveFileLocation
import com.evrinor.memento.common.model.files.LocalDriveFileLocation
import com.evrinor.memento.common.model.files.MementoFile
import com.evrinor.memento.common.model.files.MementoFolder
import com.evrinor.memento.common.usecase.remote_storage.SupportedStorageProviderType
import com.evrinor.memento.common.util.OkioSimpleSource
import com.evrinor.memento.common.util.OkioSimpleTransferChannel
import com.evrinor.stubs.standInServer
import io.ktor.client.HttpClient
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.URI
import java.security.MessageDigest
import kotlin.random.Random
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import org.kodein.di.DI
import org.kodein.di.direct
import org.kodein.di.instance

/**
 * GoogleRemoteStorageController, built by its DI function, against the Drive of the stand-in server,
 * with a token from the desktop OAuth flow on its Google sign-in. Each test works in a folder of its
 * own under the root of one account.
 */
class GoogleRemoteStorageControllerTest {
    companion object {
        const val USER = "drive-user@example.com"
        /**
         * The same server for the whole class; its Google sign-in is used to revoke a token in the
         * last test.
         */
        val server = standInServer
        internal val account = accountFromOAuthFlow(USER, SupportedStorageProviderType.GOOGLE_GDRIVE)
        /**
         * One controller shared by all tests, built once when the companion initializes.
         */
        val controller = controllerOf(account)

        /**
         * The controller of the account, as the DI builds it.
         */
        internal fun controllerOf(account: OneAccountProvider): GoogleRemoteStorageController = DI {
            ktorClientDI()
            googleRemoteStorageProviderDI()
        }.direct.instance<StorageControllerConfiguration, GoogleRemoteStorageController>(arg = StorageControllerConfiguration(account, account.record.remoteStorageUserId))
    }

    /**
     * A random Long in the folder name keeps the tests apart from one another and from earlier
     * runs on the same account.
     */
    private fun test(block: suspend CoroutineScope.(folder: MementoFolder) -> Unit) = runBlocking {
        withTimeout(60_000) {
            block(controller.getPersonalRootFolder().createFolder("test-${Random.nextLong()}"))
        }
    }

    /**
     * The plain SHA-256 of the data, which the tests use as the expected Google hash.
     */
    private fun sha256(data: ByteArray) = MessageDigest.getInstance("SHA-256").digest(data).asUByteArray()

    /**
     * The preferred chunk size is ignored and the data is handed over in 100,000-byte pieces; for
     * example, 250,000 bytes arrive as 100,000, 100,000 and 50,000.
     */
    private fun sourceOf(data: ByteArray) = object : OkioSimpleSource {
        override suspend fun handleBytesReceived(preferredChunkSize: ULong?, byteArrayHandler: suspend (ByteArray) -> Unit) {
            data.asList().chunked(100_000).forEach { byteArrayHandler(it.toByteArray()) }
        }
    }

    /**
     * Uploads with no expected hash and no snapshot, then reads the file back by name, so the
     * result carries the server's size and hash.
     */
    private suspend fun upload(folder: MementoFolder, name: String, data: ByteArray, overwrite: Boolean = false): MementoFile {
        controller.uploadFile(folder, name, data.size.toULong(), sourceOf(data), overwrite, null, null, VolatileUploadState(currentUploadHashSha256 = GoogleHashAlgorithm()))
        return folder.getFile(name)
    }

    /**
     * getFileData runs in a child coroutine and fills the channel, and the collecting call returns
     * once the channel ends.
     */
    private suspend fun download(file: MementoFile, startByte: ULong): ByteArray = kotlinx.coroutines.coroutineScope {
        val channel = OkioSimpleTransferChannel()
        launch { controller.getFileData(file, startByte, this, channel) }
        ByteArrayOutputStream().also { out -> channel.handleBytesReceived(null) { out.write(it) } }.toByteArray()
    }

    @Test
    fun createsAFolderAndListsIt() = test { folder ->
        val created = folder.createFolder("Reports")
        upload(folder, "notes.txt", "some notes".encodeToByteArray())
        val listed = folder.listFileItems()
        assertEquals(setOf("Reports", "notes.txt"), listed.map { it.name }.toSet())
        assertEquals(created, listed.single { it is MementoFolder })
        // The file holds the ten bytes of "some notes".
        assertEquals(10UL, (listed.single { it is MementoFile } as MementoFile).size)
        // Every item has the test folder as its parent and a last-touched time that is not in the
        // future.
        assertTrue(listed.all { it.parent == folder && it.lastTouched!! <= Clock.System.now() })
        // The path shown to users begins at /My Drive.
        assertEquals("/My Drive/${folder.name}", created.getDescriptivePathString())
        assertFailsWith<NameNotUniqueException> { folder.createFolder("Reports") }
    }

    @Test
    fun uploadsThroughAResumableSessionResumedAfterAFailureAndVerifiesItsSha256() = test { folder ->
        val chunk = GoogleRemoteStorageController.UPLOAD_CHUNK_SIZE
        // The data is one full upload chunk plus 300,000 bytes, so the session needs a second
        // request.
        val data = Random(7).nextBytes(chunk + 300_000)
        val expectedHash = FileHashAndAlgorithm(MementoFileHash(sha256(data)), GoogleStorageHashAlgorithmFactory)
        val state = VolatileUploadState(currentSourceHash = GoogleHashAlgorithm(), currentUploadHashSha256 = GoogleHashAlgorithm())
        // Delivers chunk + 1000 bytes and then fails, as a dropped connection would.
        val failingSource = object : OkioSimpleSource {
            override suspend fun handleBytesReceived(preferredChunkSize: ULong?, byteArrayHandler: suspend (ByteArray) -> Unit) {
                byteArrayHandler(data.copyOf(chunk + 1000))
                throw IOException("connection lost")
            }
        }
        assertFailsWith<IOException> {
            controller.uploadFile(folder, "big.bin", data.size.toULong(), failingSource, false, expectedHash, null, state)
        }
        // Resumed as the client resumes a transfer: from the snapshot, with the source from its byte count on.
        val snapshot = state.snapshot()
        // Only the full chunk counts as transferred; the 1000 bytes delivered after it are not
        // recorded, so the resumed upload starts exactly at chunk.
        assertEquals(chunk.toULong(), snapshot.bytesTransferred)
        // The new state is rebuilt from the snapshot: the transferred count, the source and upload
        // SHA-256 running states, and the session URL.
        val resumedState = VolatileUploadState(
            snapshot.bytesTransferred,
            GoogleHashAlgorithm().apply { initializeWithSpecificHash(snapshot.currentSourceHashState!!) },
            GoogleHashAlgorithm().apply { initializeWithSpecificHash(snapshot.currentUploadHashState!!.sha256RunningHash!!) },
            uploadUrl = snapshot.uploadUrl
        )
        val channel = OkioSimpleTransferChannel()
        // Writes the last data.size - chunk bytes, that is 300,000, starting at offset chunk.
        launch { channel.writeData(data, chunk, data.size - chunk); channel.close() }
        // Passing the snapshot makes the controller continue the same session instead of starting
        // a new one.
        controller.uploadFile(folder, "big.bin", data.size.toULong(), channel, false, expectedHash, snapshot, resumedState)

        val uploaded = folder.getFile("big.bin")
        assertEquals(data.size.toULong(), uploaded.size)
        // The stored file reports the SHA-256 that was expected, and downloading it gives back
        // every byte.
        assertEquals(expectedHash, uploaded.fileHashAndAlgorithm)
        assertContentEquals(data, download(uploaded, 0UL))
    }

    @Test
    fun anUploadReplacesAFileOnlyWhenToldToAndDeletesOneWhoseHashDiffers() = test { folder ->
        upload(folder, "a.txt", "first".encodeToByteArray())
        // Without the overwrite flag an existing name is refused.
        assertFailsWith<AccountCommunicatorExceptions.CannotOverwriteException> { upload(folder, "a.txt", "second".encodeToByteArray()) }
        val replaced = upload(folder, "a.txt", "second".encodeToByteArray(), overwrite = true)
        assertEquals("second", download(replaced, 0UL).decodeToString())
        // Replacing keeps a single a.txt, not two files with the same name.
        assertEquals(1, folder.listFileItems().size)

        // The expected hash is that of "other", while the source sends "bytes".
        val wrongHash = FileHashAndAlgorithm(MementoFileHash(sha256("other".encodeToByteArray())), GoogleStorageHashAlgorithmFactory)
        assertFailsWith<SourceAndCalculatedHashesNotMatchingException> {
            controller.uploadFile(folder, "b.txt", 5UL, sourceOf("bytes".encodeToByteArray()), false, wrongHash, null,
                VolatileUploadState(currentSourceHash = GoogleHashAlgorithm(), currentUploadHashSha256 = GoogleHashAlgorithm()))
        }
        // The failed upload left no b.txt behind.
        assertEquals(listOf("a.txt"), folder.listFileItems().map { it.name })
    }

    @Test
    fun downloadsFromAnOffset() = test { folder ->
        val data = Random(3).nextBytes(700_000)
        val file = upload(folder, "data.bin", data)
        // A download starting at byte 123,456 returns exactly the rest of the file.
        assertContentEquals(data.copyOfRange(123_456, data.size), download(file, 123_456UL))
    }

    @Test
    fun renamesAndRefusesATakenName() = test { folder ->
        val file = upload(folder, "draft.txt", "text".encodeToByteArray())
        upload(folder, "taken.txt", "text".encodeToByteArray())
        val renamed = file.rename("final.txt")
        // A rename keeps the item's location, so its id does not change.
        assertEquals(file.location, renamed.location)
        assertEquals(setOf("final.txt", "taken.txt"), folder.listFileItems().map { it.name }.toSet())
        // Renaming onto a name already in the folder is refused.
        assertFailsWith<NameNotUniqueException> { renamed.rename("taken.txt") }
    }

    @Test
    fun copiesAFolderWithItsFilesIntoItsOwnSubtreeAndAFileUnderANewName() = test { folder ->
        val source = folder.createFolder("source")
        val inner = source.createFolder("inner")
        val file = upload(source, "a.txt", "content".encodeToByteArray())
        upload(inner, "b.txt", "more".encodeToByteArray())

        // The source is copied into its own subfolder; the copy holds a.txt and inner, and the
        // copied inner holds only b.txt, so the new copy was not copied into itself.
        val copy = source.copy(inner) {} as MementoFolder
        assertEquals(setOf("a.txt", "inner"), copy.listFileItems().map { it.name }.toSet())
        val copiedInner = copy.getFolder("inner")
        assertEquals(listOf("b.txt"), copiedInner.listFileItems().map { it.name })

        val copiedFile = file.copy(folder, newName = "c.txt") {} as MementoFile
        // The copied file keeps the source's hash.
        assertEquals(file.fileHashAndAlgorithm, copiedFile.fileHashAndAlgorithm)
        assertEquals("content", download(copiedFile, 0UL).decodeToString())
        // Copying to c.txt a second time is refused because the name is taken.
        assertFailsWith<AccountCommunicatorExceptions.CannotOverwriteException> { file.copy(folder, newName = "c.txt") {} }
    }

    @Test
    fun movesAFileAndMergesAFolderIntoOneOfItsName() = test { folder ->
        val target = folder.createFolder("target")
        val existing = target.createFolder("docs")
        upload(existing, "old.txt", "old".encodeToByteArray())
        val docs = folder.createFolder("docs")
        upload(docs, "new.txt", "new".encodeToByteArray())
        val loose = upload(folder, "loose.txt", "loose".encodeToByteArray())

        val moved = loose.move(target)!!
        assertEquals(target, moved.parent)
        // docs is moved next to a folder with the same name, so it merges into that folder and the
        // move returns the existing folder.
        assertEquals(existing, docs.move(target))
        assertEquals(setOf("old.txt", "new.txt"), existing.listFileItems().map { it.name }.toSet())
        // After the moves only target remains in the test folder.
        assertEquals(setOf("target"), folder.listFileItems().map { it.name }.toSet())
        assertEquals(setOf("docs", "loose.txt"), target.listFileItems().map { it.name }.toSet())
    }

    @Test
    fun trashesAnItemAndDeletesOneForGood() = test { folder ->
        val trashed = upload(folder, "trash.txt", "x".encodeToByteArray())
        val deleted = upload(folder, "gone.txt", "y".encodeToByteArray())
        // The first file is only trashed, the second is deleted for good; neither is listed any
        // longer.
        trashed.delete(permanentDelete = false)
        deleted.delete(permanentDelete = true)
        assertEquals(emptyList(), folder.listFileItems())
        // A trashed item still gives its metadata, while a permanently deleted one raises
        // FileItemDoesNotExistException.
        assertEquals("trash.txt", controller.getItemMetadata(trashed).name)
        assertFailsWith<AccountCommunicatorExceptions.FileItemDoesNotExistException> { controller.getItemMetadata(deleted) }
    }

    @Test
    fun searchesByNameAndGivesTheItemWithItsParent() = test { folder ->
        upload(folder, "Quarterly zanzibar.pdf", "pdf".encodeToByteArray())
        folder.createFolder("Zanzibar notes")
        upload(folder, "unrelated zanzi.txt", "txt".encodeToByteArray())
        upload(folder, "nozanzibar.txt", "txt".encodeToByteArray())
        // The query matches names in which a word starts with it, ignoring case: "Quarterly
        // zanzibar.pdf" and "Zanzibar notes" match, "unrelated zanzi.txt" is too short to contain
        // it, and in "nozanzibar.txt" it sits inside a word.
        val results = controller.search(query = "Zanzib").toList()
        assertEquals(setOf("Quarterly zanzibar.pdf" to false, "Zanzibar notes" to true), results.map { it.name to it.isFolder }.toSet())
        val item = results.single { !it.isFolder }.convertToMementoFileItem()
        // The file converted from the result has the test folder as its parent.
        assertEquals(folder.location.provideFileId(), item.parent!!.location.provideFileId())
        assertEquals(folder.location.provideFileId(), results.first().parentLocation.provideFileId())
    }

    @Test
    fun aTransferIsRefusedForWantOfSpaceAndReportsTheNamesItWouldTake() = test { folder ->
        val existing = upload(folder, "song.mp3", "tune".encodeToByteArray())
        // A file on a local drive with a given name and size, used only to ask about a transfer.
        fun localFile(name: String, size: ULong) = MementoFile("local", null, name, size, null, LocalDriveFileLocation("drive", "/music/$name", "/music/$name"))
        val free = controller.getStorageInfo().freeSize
        val tooBig = localFile("film.mkv", free + 1UL)
        // One byte more than the free space gives exactly one problem, carrying the free space and
        // the size that was needed.
        assertEquals(listOf(InsufficientStorageSpace(free, free + 1UL)), controller.checkIfTransferIsPossible(setOf(tooBig), folder, isCopy = true))
        val sameName = localFile("song.mp3", 4UL)
        // Only the name already in the folder is reported; other.mp3 raises no problem.
        assertEquals(listOf(FilesWithSameName(sameName, existing)), controller.checkIfTransferIsPossible(setOf(sameName, localFile("other.mp3", 4UL)), folder, isCopy = true))
    }

    @Test
    fun givesTheQuotaTheMetadataAndTheThumbnailOfAnItem() = test { folder ->
        val file = upload(folder, "photo.jpg", ByteArray(1000))
        val info = controller.getStorageInfo()
        // 15 shl 30 is 16,106,127,360 bytes.
        assertEquals(15UL shl 30, info.totalSize)
        assertEquals(info.totalSize - info.usedSize, info.freeSize)
        // The account holds at least the 1000-byte file uploaded just before.
        assertTrue(info.usedSize >= 1000UL)
        assertEquals(USER, info.emailId)
        assertEquals(SupportedStorageProviderType.GOOGLE_GDRIVE, info.driveType)

        val metadata = controller.getItemMetadata(file)
        assertEquals("photo.jpg", metadata.name)
        assertEquals("/My Drive/${folder.name}", metadata.path)
        assertEquals(FileType.IMAGE, metadata.fileType)
        // The metadata's modification time equals the file's last-touched time.
        assertEquals(file.lastTouched, metadata.lastModified)
        // An image's thumbnail address serves it.
        assertContentEquals(ByteArray(1000), URI(controller.getThumbnailLink(file)!!).toURL().readBytes())
    }

    @Test
    fun exportsAGoogleDocument() = test { folder ->
        val docx = "application/vnd.openxmlformats-officedocument.wordprocessingml.document"
        val content = "the document, as Word".encodeToByteArray()
        HttpClient().use { client ->
            // Imported as Drive imports a Word file into a Google document.
            val token = account.record.authorizationAndRefreshToken!!.token
            val session = client.post("${System.getProperty("evrinor.googleApiAddress")}/upload/drive/v3/files?uploadType=resumable") {
                bearerAuth(token)
                header("X-Upload-Content-Length", content.size)
                header("X-Upload-Content-Type", docx)
                contentType(ContentType.Application.Json)
                setBody("""{"name": "Letter", "mimeType": "application/vnd.google-apps.document", "parents": ["${folder.location.provideFileId()}"]}""")
            }.headers["Location"]!!
            client.put(session) { bearerAuth(token); setBody(content) }
        }
        val document = folder.getFile("Letter")
        // The item is a Google app file, exported with the docx extension.
        assertTrue((document.location as GoogleDriveFileLocation).fileIsGoogleAppFile)
        assertEquals("docx", document.location.additionalExportExtension())
        // The download returns the exported bytes, both in full and from byte 4 on.
        assertContentEquals(content, download(document, 0UL))
        assertContentEquals(content.copyOfRange(4, content.size), download(document, 4UL))
    }

    @Test
    fun aRevokedTokenGivesTheTokenException() = runBlocking {
        val revoked = controllerOf(accountFromOAuthFlow("bob@example.com", SupportedStorageProviderType.GOOGLE_GDRIVE))
        // The root is fetched before the token is revoked, so the failing call is the listing.
        val root = revoked.getPersonalRootFolder()
        server.googleSignIn.revokeAccess("bob@example.com")
        val exception = assertFailsWith<AccountCommunicatorExceptions.InvalidToken> { revoked.listFiles(root) }
        // The exception names the owner of the revoked token.
        assertEquals("bob@example.com", exception.invalidToken.owner)
    }
}
