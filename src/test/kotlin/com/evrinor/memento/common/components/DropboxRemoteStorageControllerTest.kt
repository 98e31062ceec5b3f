/*
 * Tests DropboxRemoteStorageController, built through its DI binding, against a Dropbox server
 * that all tests share and that serves two items per page. Each test first lays out files directly
 * in the server's data folder with folderOnDisk and then reaches them through the controller.
 * Results are checked both through the controller and on disk. Since the root is shared, tests
 * look only inside the folders they created, except where they read the whole account's usage.
 */
package com.evrinor.memento.common.components

import com.evrinor.memento.common.components.AccountCommunicatorExceptions.FileItemAlreadyExistsException
import com.evrinor.memento.common.components.AccountCommunicatorExceptions.InvalidToken
import com.evrinor.memento.common.components.file_validation.FileNameProblemException
import com.evrinor.memento.common.components.file_validation.NameNotUniqueException
import com.evrinor.memento.common.model.DropboxHashAlgorithm
import com.evrinor.memento.common.model.DropboxHashAlgorithmFactory
import com.evrinor.memento.common.model.DropboxSha256Hash
import com.evrinor.memento.common.model.FileHashAndAlgorithm
import com.evrinor.memento.common.model.MementoFileHash
import com.evrinor.memento.common.model.SourceAndCalculatedHashesNotMatchingException
import com.evrinor.memento.common.model.files.FileType
import com.evrinor.memento.common.model.files.MementoFile
import com.evrinor.memento.common.model.files.MementoFolder
import com.evrinor.memento.common.usecase.remote_storage.SupportedStorageProviderType
import com.evrinor.memento.common.util.OkioSimpleTransferChannel
import com.evrinor.stubs.DropboxStandInServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.Base64
import kotlin.random.Random
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import org.junit.jupiter.api.Timeout
import org.kodein.di.DI
import org.kodein.di.bind
import org.kodein.di.direct
import org.kodein.di.factory
import org.kodein.di.singleton

/**
 * The Dropbox controller against the Dropbox stand-in (two items a page, so listings and searches
 * take several pages), built by its DI binding, with a token from the desktop OAuth flow. Each test
 * works in a folder of its own.
 */
@Timeout(60)
class DropboxRemoteStorageControllerTest {
    /**
     * Created per test instance, so each test gets its own controller with a fresh token for the
     * same account.
     */
    private val controller = controllerFor("alice@example.com")
    /**
     * The root folder is fetched in a blocking call while the test instance is constructed, so a
     * failure here fails the instance before any test body runs.
     */
    private val root = runBlocking { controller.getPersonalRootFolder() }

    /**
     * Creates the folder and its files in the server's data folder, including any subfolders named
     * in the paths, and then looks the folder up through the controller, so the returned
     * MementoFolder has the controller's own location.
     */
    private fun folderOnDisk(name: String, vararg files: Pair<String, String>): MementoFolder {
        File(server.folder, name).mkdirs()
        files.forEach { (path, text) -> File(server.folder, "$name/$path").apply { parentFile.mkdirs() }.writeText(text) }
        return runBlocking { controller.getFolder(root, name) }
    }

    @Test
    fun listsTheRootAndFolders() = runBlocking {
        val photos = folderOnDisk("Photos", "a.png" to "a", "b.png" to "b", "c.png" to "c")
        File(server.folder, "readme.txt").writeText("hello")
        // The root is shared with other tests, so the check only requires these two names to be
        // present rather than matching the whole listing.
        assertTrue(controller.listFiles(root).map { it.name }.containsAll(listOf("Photos", "readme.txt")))
        // Three files at two per page take two pages, so the listing has to follow the
        // continuation.
        assertEquals(listOf("a.png", "b.png", "c.png"), controller.listFiles(photos).map { it.name }.sorted())
        // Asking for B.PNG returns b.png, so lookups here ignore case.
        val file = controller.getFile(photos, "B.PNG")
        // The file holds the one byte "b".
        assertEquals(1uL, file.size)
        assertEquals(photos, file.parent)
    }

    @Test
    fun createsAFolderWhoseNameIsFreeAndKeepsDropboxsNamingRules() = runBlocking {
        val parent = folderOnDisk("Create")
        val docs = controller.createFolder("Docs", parent)
        assertTrue(File(server.folder, "Create/Docs").isDirectory)
        // The new folder is the only item in its parent and equals the instance that createFolder
        // returned.
        assertEquals(listOf(docs), controller.listFiles(parent))
        // Dropbox compares names ignoring case.
        assertFailsWith<NameNotUniqueException> { controller.createFolder("docs", parent) }
        // Names are also checked against Dropbox's rules: a colon is refused at creation, and
        // Thumbs.db is refused by the check alone.
        assertFailsWith<FileNameProblemException> { controller.createFolder("a:b", parent) }
        assertFailsWith<FileNameProblemException> { controller.checkIfCreateOrRenameIsPossible("Thumbs.db", parent, null) }
        // Passes by returning without throwing.
        controller.checkIfCreateOrRenameIsPossible("Docs 2", parent, null)
    }

    /**
     * A child coroutine writes data into the channel in 1 MiB pieces and then closes it, while
     * uploadFile reads the channel at the same time; coroutineScope returns only when both are
     * done. For example, 2,500,000 bytes go in as 1,048,576, 1,048,576 and 402,848. The state is
     * returned so callers can check the byte count.
     */
    private suspend fun upload(parent: MementoFolder, name: String, data: ByteArray, expectedHash: UByteArray) = coroutineScope {
        val channel = OkioSimpleTransferChannel()
        launch {
            for (offset in data.indices step (1 shl 20)) channel.writeData(data, offset, minOf(1 shl 20, data.size - offset))
            channel.close()
        }
        // Both the source hash and the upload hash start from new Dropbox hash algorithms.
        val state = VolatileUploadState(currentSourceHash = DropboxHashAlgorithm(), currentUploadHashDropboxSha256 = DropboxHashAlgorithm())
        val expected = FileHashAndAlgorithm(MementoFileHash(expectedHash), DropboxHashAlgorithmFactory())
        controller.uploadFile(parent, name, data.size.toULong(), channel, false, expected, null, state)
        state
    }

    @Test
    fun uploadsThroughAnUploadSessionAndDownloadsFromAnOffset() = runBlocking {
        val parent = folderOnDisk("Upload")
        // Two appends of the session: a full chunk and the rest.
        val data = Random.nextBytes(DropboxRemoteStorageController.CHUNK_SIZE + 1000)
        // The expected hash is the true Dropbox hash of the data, so the upload must succeed.
        val state = upload(parent, "video.bin", data, DropboxSha256Hash.hash(data.asUByteArray()))
        // All bytes are counted as transferred, including the 1000 that follow the full chunk.
        assertEquals(data.size.toULong(), state.getBytesTransferred())
        assertContentEquals(data, File(server.folder, "Upload/video.bin").readBytes())
        val file = controller.getFile(parent, "video.bin")
        // The hash the controller reports for the stored file equals the one computed locally.
        assertEquals(DropboxSha256Hash.hash(data.asUByteArray()).toList(), file.fileHashAndAlgorithm!!.hash.data.toList())

        val sink = OkioSimpleTransferChannel()
        // Collects everything the sink receives until it ends, while getFileData fills it.
        val received = async {
            ByteArrayOutputStream().also { out -> sink.handleBytesReceived { out.write(it) } }.toByteArray()
        }
        // Starting at byte 5000 must deliver exactly the rest of the file.
        controller.getFileData(file, 5000u, this, sink)
        assertContentEquals(data.copyOfRange(5000, data.size), received.await())

        // Uploading the same name again without replacing is refused.
        assertFailsWith<FileItemAlreadyExistsException> { upload(parent, "video.bin", data, DropboxSha256Hash.hash(data.asUByteArray())) }
        // A source whose bytes don't have the hash it gave leaves no file.
        assertFailsWith<SourceAndCalculatedHashesNotMatchingException> { upload(parent, "damaged.bin", data, DropboxSha256Hash.hash(ubyteArrayOf(1u))) }
        // The file with the wrong hash leaves nothing behind on disk.
        assertFalse(File(server.folder, "Upload/damaged.bin").exists())
    }

    @Test
    fun renamesCopiesMovesAndDeletes() = runBlocking {
        val work = folderOnDisk("Work", "report.txt" to "numbers", "Docs/old.txt" to "old", "Backup/Docs/older.txt" to "older")
        val report = controller.getFile(work, "report.txt")
        val docs = controller.getFolder(work, "Docs")
        val backup = controller.getFolder(work, "Backup")

        // After the rename the folder lists summary.txt where report.txt used to be.
        val summary = controller.rename(report, "summary.txt") as MementoFile
        assertEquals(listOf("Backup", "Docs", "summary.txt"), controller.listFiles(work).map { it.name }.sorted())
        // The copy lands in Docs with the same text and has Docs as its parent.
        val copy = controller.copyFileItem(summary, docs, null, false, emptySet()) {}
        assertEquals("numbers", File(server.folder, "Work/Docs/summary.txt").readText())
        assertEquals(docs, copy.parent)
        // A second copy to the same place is refused unless the overwrite flag, set on the next
        // line, is true.
        assertFailsWith<FileItemAlreadyExistsException> { controller.copyFileItem(summary, docs, null, false, emptySet()) {} }
        controller.copyFileItem(summary, docs, null, true, emptySet()) {}
        // Moving under a new name removes summary.txt from Work.
        controller.moveFileItem(summary, docs, "moved.txt", false, emptySet()) {}
        assertFalse(File(server.folder, "Work/summary.txt").exists())

        // A folder moved next to one of its name merges into it.
        controller.moveFileItem(docs, backup, null, false, emptySet()) {}
        // The merged folder holds old.txt from Work/Docs, older.txt from Backup/Docs, and the
        // copied summary.txt and moved.txt.
        assertEquals(setOf("old.txt", "older.txt", "summary.txt", "moved.txt"), File(server.folder, "Work/Backup/Docs").list()!!.toSet())
        assertFalse(File(server.folder, "Work/Docs").exists())

        controller.delete(controller.getFolder(backup, "Docs"), false)
        // Deleting the merged folder leaves Backup empty.
        assertEquals(emptyList(), File(server.folder, "Work/Backup").list()!!.toList())
    }

    @Test
    fun findsItemsBySearch() = runBlocking {
        folderOnDisk("Search", "Invoices/invoice-1.pdf" to "1", "Invoices/invoice-2.pdf" to "2", "notes.txt" to "n")
        // The search matches the Invoices folder as well as the two files, and the three results
        // span two pages.
        val results = controller.search("/Search", "invoice").toList()
        assertEquals(listOf("/Search/Invoices", "/Search/Invoices/invoice-1.pdf", "/Search/Invoices/invoice-2.pdf"), results.map { it.resultLocation.provideFileId() }.sorted())
        val found = results.single { it.name == "invoice-2.pdf" }.convertToMementoFileItem() as MementoFile
        // The parent path begins at the account root, which is named Dropbox.
        assertEquals(listOf("Dropbox", "Search", "Invoices"), found.mementoPathFromParentFolder().map { it.name })
        assertEquals(1uL, found.size)
    }

    @Test
    fun reportsSpaceItemMetadataAndThumbnails() = runBlocking {
        val info = controller.getStorageInfo()
        // Used space equals the total byte length of every file in the server's data folder.
        assertEquals(server.folder.walkTopDown().filter { it.isFile }.sumOf { it.length() }.toULong(), info.usedSize)
        // 2 shl 30 is 2,147,483,648 bytes, and free space is the total minus the used space.
        assertEquals(2uL shl 30, info.totalSize)
        assertEquals(info.totalSize - info.usedSize, info.freeSize)
        assertEquals("alice@example.com", info.emailId)

        val folder = folderOnDisk("Metadata", "photo.jpg" to "jpeg", "notes.txt" to "text")
        val photo = controller.getFile(folder, "photo.jpg")
        // For a .jpg the thumbnail link is a data URL that carries the file's own bytes in Base64,
        // while the text file gets no link.
        assertEquals("data:image/jpeg;base64," + Base64.getEncoder().encodeToString("jpeg".encodeToByteArray()), controller.getThumbnailLink(photo))
        assertEquals(null, controller.getThumbnailLink(controller.getFile(folder, "notes.txt")))
        val metadata = controller.getItemMetadata(photo)
        assertEquals("photo.jpg", metadata.name)
        assertEquals("/Metadata", metadata.path)
        assertEquals(FileType.IMAGE, metadata.fileType)
        // The file's modification time on disk is in milliseconds, so it is compared in whole
        // seconds.
        assertEquals(File(server.folder, "Metadata/photo.jpg").lastModified() / 1000, metadata.lastModified.epochSeconds)
    }

    @Test
    fun aRevokedTokenGivesTheTokenException() = runBlocking {
        val revoked = controllerFor("bob@example.com")
        // The token is revoked on the server after the controller was built, so only the next call
        // finds it invalid.
        server.oauth.revokeAccess("bob@example.com")
        val exception = assertFailsWith<InvalidToken> { revoked.listFiles(revoked.getPersonalRootFolder()) }
        // The exception names the owner of the revoked token.
        assertEquals("bob@example.com", exception.invalidToken.owner)
    }

    companion object {
        /**
         * One server shared by every test in the class, with a page size of 2 so that listings and
         * searches page.
         */
        val server = DropboxStandInServer(pageSize = 2)

        /**
         * A controller of the account of user, as the DI builds it, with a token from the flow.
         */
        fun controllerFor(user: String): DropboxRemoteStorageController {
            // Runs the desktop OAuth flow for the user to obtain the account's token.
            val provider = accountFromOAuthFlow(user, SupportedStorageProviderType.DROPBOX)
            val di = DI {
                bind<Json>() with singleton { Json }
                dropboxRemoteStorageProviderDI()
            }
            // The DI factory turns the configuration, made of the account and the user, into a
            // controller.
            return di.direct.factory<StorageControllerConfiguration, DropboxRemoteStorageController>()(StorageControllerConfiguration(provider, user))
        }
    }
}
