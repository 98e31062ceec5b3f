/*
 * Runs OneDriveRemoteStorageController against a local HTTP server. The companion starts a Javalin
 * app with OAuthProviderStandIn's authorize and token routes and GraphStandIn serving dataFolder
 * in pages of three items, then points the client's Microsoft addresses at it through system
 * properties. It then builds the shared controller from the program's DI with a token from the
 * OAuth flow. Each test creates a randomly named folder on disk, fetches it through the
 * controller, and checks results both through the controller and in the files GraphStandIn serves.
 */
package com.evrinor.memento.common.components

import com.evrinor.common.client.components.ktorClientDI
import com.evrinor.memento.common.components.file_validation.FileNameProblemException
import com.evrinor.memento.common.components.file_validation.FilesWithSameName
import com.evrinor.memento.common.components.file_validation.InsufficientStorageSpace
import com.evrinor.memento.common.components.file_validation.NameNotUniqueException
import com.evrinor.memento.common.components.file_validation.SameNameDifferentCapitalisationNotAllowed
import com.evrinor.memento.common.model.FileHashAndAlgorithm
import com.evrinor.memento.common.model.MementoFileHash
import com.evrinor.memento.common.model.MicrosoftHashAlgorithm
import com.evrinor.memento.common.model.MicrosoftHashType
import com.evrinor.memento.common.model.MicrosoftStorageHashAlgorithmFactory
import com.evrinor.memento.common.model.SourceAndCalculatedHashesNotMatchingException
import com.evrinor.memento.common.model.files.MementoFile
import com.evrinor.memento.common.model.files.MementoFolder
import com.evrinor.memento.common.model.files.MementoSearchResult
import com.evrinor.memento.common.usecase.remote_storage.SupportedStorageProviderType
import com.evrinor.memento.common.util.OkioSimpleTransferChannel
import com.evrinor.stubs.oauth.OAuthProviderStandIn
import com.evrinor.stubs.onedrive.GraphStandIn
import com.evrinor.utils.TestHome
import io.javalin.Javalin
import io.ktor.client.plugins.logging.LogLevel
import io.ktor.client.plugins.logging.Logging
import java.io.File
import java.net.URI
import kotlin.io.path.createTempDirectory
import kotlin.random.Random
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.kodein.di.DI
import org.kodein.di.direct
import org.kodein.di.instance

/**
 * The OneDrive controller as the program's DI builds it, with a token from the OAuth flow, against
 * the Graph stand-in serving a temporary folder (pages of three items). Each test works in a folder
 * of its own.
 */
@OptIn(ExperimentalUnsignedTypes::class, ExperimentalStdlibApi::class)
class OneDriveRemoteStorageControllerTest {
    /**
     * The on-disk tree served as USER's drive. Other folders under drives/ belong to other
     * accounts.
     */
    private val drive = File(dataFolder, "drives/$USER")

    /**
     * The folder is created on disk first, then fetched through the server. Random names up to
     * 999,999 keep tests apart in the shared dataFolder. Each test gets 60 seconds on
     * Dispatchers.IO.
     */
    private fun test(block: suspend CoroutineScope.(folder: MementoFolder) -> Unit) = runBlocking(Dispatchers.IO) {
        withTimeout(60.seconds) {
            val name = "test-${Random.nextInt(1_000_000)}"
            File(drive, name).mkdirs()
            block(controller.getFolder(controller.getPersonalRootFolder(), name))
        }
    }

    /**
     * By default the file's content is its own relative path as bytes. Missing parent folders are
     * created.
     */
    private fun file(relative: String, bytes: ByteArray = relative.encodeToByteArray()) =
        File(drive, relative).apply { parentFile.mkdirs(); writeBytes(bytes) }

    /**
     * The QUICK_XOR hash of the whole array, used as the expected hash of an upload.
     */
    private fun quickXor(bytes: ByteArray) =
        MicrosoftHashAlgorithm(MicrosoftHashType.QUICK_XOR).apply { update(bytes.asUByteArray()) }.finalize()

    @Test
    fun aFolderIsListedOverSeveralPages() = test { folder ->
        (1..7).forEach { file("${folder.name}/file$it.txt") }
        file("${folder.name}/sub/inner.txt")
        val items = controller.listFiles(folder)
        assertEquals((1..7).map { "file$it.txt" } + "sub", items.map { it.name })
        assertIs<MementoFolder>(items.last())
        // The descriptive path is relative to the drive root and starts with a slash.
        assertEquals("/${folder.name}/file1.txt", items.first().getDescriptivePathString())
    }

    @Test
    fun aFolderIsCreatedUnlessItsNameIsTakenOrForbidden() = test { folder ->
        val created = controller.createFolder("Photos", folder)
        assertTrue(File(drive, "${folder.name}/Photos").isDirectory)
        assertEquals(created, controller.getFolder(folder, "Photos"))
        // OneDrive compares names ignoring case.
        assertFailsWith<NameNotUniqueException> { controller.createFolder("photos", folder) }
        // A colon is rejected. So is "con", though it contains no forbidden character.
        assertFailsWith<FileNameProblemException> { controller.createFolder("a:b", folder) }
        assertFailsWith<FileNameProblemException> { controller.createFolder("con", folder) }
    }

    @Test
    fun anUploadSessionResumedAfterAnInterruptionGivesTheFileAndItsQuickXorHash() = test { folder ->
        val chunk = OneDriveRemoteStorageController.UPLOAD_CHUNK_SIZE
        // The seed 7 makes the data repeatable. The upload splits into pieces of chunk, chunk and
        // 12,345 bytes.
        val data = Random(7).nextBytes(2 * chunk + 12_345)
        val expected = FileHashAndAlgorithm(MementoFileHash(quickXor(data)), MicrosoftStorageHashAlgorithmFactory(MicrosoftHashType.QUICK_XOR))
        fun state() = VolatileUploadState(
            currentSourceHash = expected.storageHashAlgorithmFactory.provideAlgorithm(),
            currentUploadHashQuickXor = MicrosoftHashAlgorithm(MicrosoftHashType.QUICK_XOR),
        )
        // The first upload takes one piece and more, and is cut off.
        val firstState = state()
        val firstSource = OkioSimpleTransferChannel()
        val first = launch {
            controller.uploadFile(folder, "big.bin", data.size.toULong(), firstSource, false, expected, null, firstState)
        }
        // The source gets chunk + 1000 bytes and is never closed. One full piece can be sent, and
        // the rest waits.
        firstSource.writeData(data, 0, chunk + 1000)
        while (firstState.getBytesTransferred() == 0UL) delay(20)
        first.cancel()
        val snapshot = firstState.snapshot()
        // The count moves by whole pieces, so the extra 1000 bytes are not included.
        assertEquals(chunk.toULong(), snapshot.bytesTransferred)

        // The second goes on from the snapshot, as the transfer restores it.
        val resumedState = VolatileUploadState(
            bytesTransferred = snapshot.bytesTransferred,
            currentSourceHash = expected.storageHashAlgorithmFactory.provideAlgorithm().apply { initializeWithSpecificHash(snapshot.currentSourceHashState!!) },
            currentUploadHashQuickXor = MicrosoftHashAlgorithm(MicrosoftHashType.QUICK_XOR).apply {
                initializeWithSpecificHash(snapshot.currentUploadHashState!!.quickXorRunningHash!!)
            },
            uploadUrl = snapshot.uploadUrl,
        )
        val secondSource = OkioSimpleTransferChannel()
        // Written from a sibling coroutine while uploadFile reads. The data starts at offset
        // chunk, the snapshot's count, not chunk + 1000.
        launch {
            secondSource.writeData(data, chunk, data.size - chunk)
            secondSource.close()
        }
        controller.uploadFile(folder, "big.bin", data.size.toULong(), secondSource, false, expected, snapshot, resumedState)
        assertContentEquals(data, File(drive, "${folder.name}/big.bin").readBytes())
        // The server must report the same QUICK_XOR hash that was computed locally.
        assertEquals(expected.hash, controller.getFile(folder, "big.bin").fileHashAndAlgorithm!!.hash)

        // Bytes that do not match the source's hash are not kept.
        val wrongSource = OkioSimpleTransferChannel()
        // Ten zero bytes checked against the big file's hash fail the upload, and no wrong.bin is
        // kept.
        launch {
            wrongSource.writeData(ByteArray(10), 0, 10)
            wrongSource.close()
        }
        assertFailsWith<SourceAndCalculatedHashesNotMatchingException> {
            controller.uploadFile(folder, "wrong.bin", 10UL, wrongSource, false, expected, null, state())
        }
        assertFalse(File(drive, "${folder.name}/wrong.bin").exists())
    }

    @Test
    fun aFileIsDownloadedFromAnOffset() = test { folder ->
        val data = Random(3).nextBytes(100_000)
        file("${folder.name}/data.bin", data)
        val sink = OkioSimpleTransferChannel()
        // Launched as a child that fills the sink from offset 1000. The test expects the last
        // 99,000 bytes.
        launch { controller.getFileData(controller.getFile(folder, "data.bin"), 1000UL, this, sink) }
        var received = ByteArray(0)
        sink.handleBytesReceived { received += it }
        assertContentEquals(data.copyOfRange(1000, data.size), received)
    }

    @Test
    fun aFileIsRenamedInPlace() = test { folder ->
        file("${folder.name}/old.txt")
        file("${folder.name}/taken.txt")
        val item = controller.getFile(folder, "old.txt")
        val renamed = controller.rename(item, "new.txt")
        assertEquals("new.txt", renamed.name)
        // The renamed item keeps its id.
        assertEquals(item.location.provideFileId(), renamed.location.provideFileId())
        assertTrue(File(drive, "${folder.name}/new.txt").exists())
        assertFalse(File(drive, "${folder.name}/old.txt").exists())
        // "Taken.txt" clashes with taken.txt because names are compared regardless of case. A
        // trailing dot is rejected.
        assertFailsWith<NameNotUniqueException> { controller.rename(renamed, "Taken.txt") }
        assertFailsWith<FileNameProblemException> { controller.rename(renamed, "new.txt.") }
    }

    @Test
    fun aCopyOverwritesOnlyWhenAskedAndMergesFolders() = test { folder ->
        file("${folder.name}/a.txt", "new".encodeToByteArray())
        file("${folder.name}/target/a.txt", "old".encodeToByteArray())
        file("${folder.name}/Album/one.jpg")
        file("${folder.name}/target/Album/two.jpg")
        val target = controller.getFolder(folder, "target")
        val source = controller.getFile(folder, "a.txt")
        // target already holds a.txt. Without overwrite the copy fails, and with overwrite it
        // replaces "old" and lists target as its parent.
        assertFailsWith<AccountCommunicatorExceptions.FileItemAlreadyExistsException> {
            controller.copyFileItem(source, target, null, false, emptySet()) {}
        }
        val copy = controller.copyFileItem(source, target, null, true, emptySet()) {}
        assertEquals("new", File(drive, "${folder.name}/target/a.txt").readText())
        assertEquals(target, copy.parent)
        // A new name copies beside the existing file, and the source stays in place.
        controller.copyFileItem(source, target, "b.txt", false, emptySet()) {}
        assertEquals("new", File(drive, "${folder.name}/target/b.txt").readText())
        assertTrue(File(drive, "${folder.name}/a.txt").exists())
        // A folder of a name the target holds is merged into it.
        controller.copyFileItem(controller.getFolder(folder, "Album"), target, null, false, emptySet()) {}
        assertEquals(setOf("one.jpg", "two.jpg"), File(drive, "${folder.name}/target/Album").list()!!.toSet())
    }

    @Test
    fun aFileIsMovedWithItsId() = test { folder ->
        file("${folder.name}/moved.txt")
        File(drive, "${folder.name}/target").mkdirs()
        val source = controller.getFile(folder, "moved.txt")
        // A move keeps the id and changes only the path.
        val moved = controller.moveFileItem(source, controller.getFolder(folder, "target"))
        assertEquals(source.location.provideFileId(), moved.location.provideFileId())
        assertEquals("/${folder.name}/target/moved.txt", moved.getDescriptivePathString())
        assertFalse(File(drive, "${folder.name}/moved.txt").exists())
        assertTrue(File(drive, "${folder.name}/target/moved.txt").exists())
    }

    @Test
    fun aDeletedItemIsGone() = test { folder ->
        file("${folder.name}/sub/gone.txt")
        controller.delete(controller.getFolder(folder, "sub"))
        assertFalse(File(drive, "${folder.name}/sub").exists())
        // After the delete, asking for the folder throws rather than returning null.
        assertFailsWith<AccountCommunicatorExceptions.FileItemDoesNotExistException> { controller.getFolder(folder, "sub") }
    }

    @Test
    fun searchFindsItemsByNameOverSeveralPages() = test { folder ->
        val tag = folder.name.removePrefix("test-")
        (1..4).forEach { file("${folder.name}/d$it/Report-$tag-$it.txt") }
        File(drive, "${folder.name}/reports-$tag").mkdirs()
        file("${folder.name}/other.txt")
        // Five matches exceed the page size of three, so the flow has to read a second page.
        // "report" also matches "Report-" and "reports-" regardless of case.
        val results: List<MementoSearchResult> = controller.search(query = "report").toList().filter { tag in it.name }
        assertEquals(setOf("reports-$tag") + (1..4).map { "Report-$tag-$it.txt" }, results.map { it.name }.toSet())
        assertTrue(results.single { it.isFolder }.name.startsWith("reports"))
        val found = results.first { !it.isFolder }.convertToMementoFileItem()
        // The converted result's size equals the file's length on disk.
        assertEquals(File(drive, "${folder.name}/d1/Report-$tag-1.txt").length().toULong(), (found as MementoFile).size)
    }

    @Test
    fun itemsSharedByOthersAreListedWithTheirOwner() = test {
        // A folder in another account's drive is listed under the shared root, flagged as shared
        // and owned by that account.
        File(dataFolder, "drives/alice@example.com/Holiday").mkdirs()
        File(dataFolder, "drives/alice@example.com/Holiday/beach.jpg").writeBytes(byteArrayOf(1, 2, 3))
        val shared = controller.getSharedRootFolder().sharedItems.single { it.name == "Holiday" }
        assertIs<MementoFolder>(shared)
        assertTrue(shared.isShared)
        assertEquals("alice@example.com", shared.owner!!.name)
        val photo = controller.listFiles(shared).single() as MementoFile
        assertEquals("beach.jpg", photo.name)
        // An image's thumbnail address serves it.
        assertContentEquals(byteArrayOf(1, 2, 3), URI(controller.getThumbnailLink(photo)!!).toURL().readBytes())
    }

    @Test
    fun spaceAndMetadataAreReported() = test { folder ->
        file("${folder.name}/notes.txt", ByteArray(1234))
        // Sums every file under the drive, including other tests' folders. The controller must
        // report this as used and total minus this as free.
        val used = drive.walk().filter { it.isFile }.sumOf { it.length() }.toULong()
        val info = controller.getStorageInfo()
        assertEquals(SupportedStorageProviderType.MICROSOFT_ONEDRIVE, info.driveType)
        assertEquals(used, info.usedSize)
        assertEquals(info.totalSize - used, info.freeSize)
        val notes = controller.getFile(folder, "notes.txt")
        val metadata = controller.getItemMetadata(notes)
        assertEquals("notes.txt", metadata.name)
        // path is the parent folder's path. lastModified is compared in whole seconds because the
        // file time is in milliseconds.
        assertEquals("/${folder.name}", metadata.path)
        assertEquals(File(drive, "${folder.name}/notes.txt").lastModified() / 1000, metadata.lastModified.epochSeconds)
        // A text file gets no thumbnail link.
        assertNull(controller.getThumbnailLink(notes))
    }

    @Test
    fun aTransferCheckReportsCaseClashesSpaceAndNamesTakenInTheTarget() = test { folder ->
        file("${folder.name}/a/Plan.txt")
        file("${folder.name}/b/plan.txt")
        file("${folder.name}/target/Plan.txt")
        val first = controller.getFile(controller.getFolder(folder, "a"), "Plan.txt")
        val second = controller.getFile(controller.getFolder(folder, "b"), "plan.txt")
        val target = controller.getFolder(folder, "target")
        // Plan.txt and plan.txt sent together into a target holding Plan.txt give two case
        // clashes.
        assertEquals(2, controller.checkIfTransferIsPossible(setOf(first, second), target, true).count { it is SameNameDifferentCapitalisationNotAllowed })
        assertIs<FilesWithSameName>(controller.checkIfTransferIsPossible(setOf(first), target, true).single())
        // A copy of the item with its size set one byte above free space yields only
        // InsufficientStorageSpace, not the name clash that checking the same file alone gives.
        val huge = first.copy(size = controller.getStorageInfo().freeSize + 1UL)
        assertIs<InsufficientStorageSpace>(controller.checkIfTransferIsPossible(setOf(huge), target, true).single())
    }

    @Test
    fun aRevokedTokenGivesTheTokenException() = test {
        // The root is fetched before access is revoked, so only the later listing meets the
        // revoked token. The exception carries that account's token.
        val revoked = controllerFor("bob@example.com")
        val root = revoked.getPersonalRootFolder()
        oauth.revokeAccess("bob@example.com")
        val exception = assertFailsWith<AccountCommunicatorExceptions.InvalidToken> { revoked.listFiles(root) }
        assertEquals("bob@example.com", exception.invalidToken.owner)
    }

    companion object {
        const val USER = "carol@example.com"
        /**
         * A temporary folder the server reads and the tests write into.
         */
        val dataFolder: File = createTempDirectory("graph").toFile()
        /**
         * The client id must match the evrinor.microsoftClientId property set below.
         */
        val oauth = OAuthProviderStandIn("memento-onedrive-test")

        init {
            TestHome.folder
            val app = Javalin.create { it.showJavalinBanner = false }
            oauth.install(app, "/oauth2/authorize", "/oauth2/token")
            GraphStandIn(dataFolder, oauth, pageSize = 3).install(app)
            // Port 0 lets the system choose a free port, which app.port() reads back for the
            // addresses.
            app.start("127.0.0.1", 0)
            val address = "http://127.0.0.1:${app.port()}"
            System.setProperty("evrinor.microsoftClientId", "memento-onedrive-test")
            System.setProperty("evrinor.microsoftAuthorizeAddress", "$address/oauth2/authorize")
            System.setProperty("evrinor.microsoftTokenAddress", "$address/oauth2/token")
            System.setProperty("evrinor.microsoftApiAddress", address)
        }

        /**
         * A controller of the account of user, as the program's DI builds it, with a token from the
         * OAuth flow.
         */
        fun controllerFor(user: String): OneDriveRemoteStorageController {
            val di = DI {
                // Quiet: the client logs every body it sends otherwise.
                ktorClientDI { install(Logging) { level = LogLevel.NONE } }
                oneDriveRemoteStorageProviderDI()
            }
            // Pairs the one-account provider with user as the controller's name.
            val configuration = StorageControllerConfiguration(accountFromOAuthFlow(user, SupportedStorageProviderType.MICROSOFT_ONEDRIVE), user)
            return di.direct.instance<StorageControllerConfiguration, OneDriveRemoteStorageController>(arg = configuration)
        }

        /**
         * Declared after init, so the server and properties exist before its OAuth flow runs.
         */
        val controller = controllerFor(USER)
    }
}
