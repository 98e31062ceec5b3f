/*
 * Tests LocalStorageController against a real temporary folder. Each test writes fixtures with
 * java.io.File, acts through MementoFolder and MementoFile members or through the controller
 * itself, and then checks the result on disk. The controller is built when the class is
 * instantiated: the temporary folder is registered as a LocalDrive with the provider from the
 * client test DI, and the controller is fetched by the id that registration returns. Every test
 * runs through test, which supplies the drive's root folder. Uploads go through upload, which also
 * checks that the transfer counted every byte.
 */
package com.evrinor.memento.common.components

import com.evrinor.common.client.clientTestDI
import com.evrinor.common.localization.LocalizedStringProvider
import com.evrinor.common.localization.initializeLocalization
import com.evrinor.generated.localization.memento_common.MementoCommonLocalizationRegistry
import com.evrinor.memento.common.components.file_validation.FileNameProblemException
import com.evrinor.memento.common.components.file_validation.FilesWithSameName
import com.evrinor.memento.common.components.file_validation.NameNotUniqueException
import com.evrinor.memento.common.model.FileHashAndAlgorithm
import com.evrinor.memento.common.model.GoogleStorageHashAlgorithmFactory
import com.evrinor.memento.common.model.MementoFileHash
import com.evrinor.memento.common.model.SourceAndCalculatedHashesNotMatchingException
import com.evrinor.memento.common.model.files.FileType
import com.evrinor.memento.common.model.files.MementoFile
import com.evrinor.memento.common.model.files.MementoFolder
import com.evrinor.memento.common.usecase.remote_storage.SupportedStorageProviderType
import com.evrinor.memento.common.util.OkioSimpleTransferChannel
import com.evrinor.memento.common.util.OkioTransferChannel
import com.evrinor.utils.TestHome
import com.evrinor.utils.locale.Locale
import java.io.File
import java.nio.file.Files
import java.security.MessageDigest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.CompletableDeferred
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
 * A temporary folder added as a local drive through LocalStorageProviderImpl, as the client DI
 * builds it (with the JVM file watcher).
 */
class LocalStorageControllerTest {
    /**
     * Kotlin runs init blocks and property initialisers in declaration order, so localization is
     * set up before drive and controller below build the DI graph.
     */
    init {
        initializeLocalization(object : LocalizedStringProvider() {
            init { addRegistry(MementoCommonLocalizationRegistry) }
        }, Locale("en_US"))
    }
    /**
     * Each instance gets its own directory, so fixtures from one test never show up in another
     * test's listing.
     */
    private val drive = Files.createTempDirectory("local-drive").toFile()
    /**
     * addStorageController returns the new drive's id, and getStorageController resolves it. The
     * cast lets the tests call members such as updateFile and search.
     */
    private val controller = DI {
        extend(clientTestDI("localstorage"))
        fileWatcher()
        localStorageProviderDI()
    }.direct.instance<LocalStorageProvider>().let {
        it.getStorageController(it.addStorageController(LocalDrive(drive.absolutePath))) as LocalStorageController
    }

    /**
     * The block runs inside runBlocking, so coroutines it launches are children that finish or are
     * cancelled before the test returns. A stalled watcher or upload fails after 30,000 ms instead
     * of hanging the test.
     */
    private fun test(block: suspend CoroutineScope.(root: MementoFolder) -> Unit) = runBlocking {
        withTimeout(30_000) { block(controller.getPersonalRootFolder()) }
    }

    /**
     * The expected hash handed to uploads. The tests expect matching bytes to pass and other bytes
     * to fail with SourceAndCalculatedHashesNotMatchingException.
     */
    private fun sha256(data: ByteArray) = FileHashAndAlgorithm(
        MementoFileHash(MessageDigest.getInstance("SHA-256").digest(data).asUByteArray()),
        GoogleStorageHashAlgorithmFactory
    )

    /**
     * Writes all the data into a channel that is already closed and uploads it as a fresh transfer
     * (null snapshot). It then reads the file back by name, so the result reflects what the folder
     * now lists.
     */
    private suspend fun upload(parent: MementoFolder, name: String, data: ByteArray, overwrite: Boolean = false): MementoFile {
        val channel = OkioSimpleTransferChannel().apply { writeData(data, 0, data.size); close() }
        val state = VolatileUploadState(currentSourceHash = GoogleStorageHashAlgorithmFactory.provideAlgorithm())
        parent.uploadFile(parent, name, data.size.toULong(), channel, overwrite, sha256(data), null, state)
        assertEquals(data.size.toULong(), state.getBytesTransferred())
        return parent.getFile(name)
    }

    /**
     * notes.txt is written behind the controller's back, so listing must read the folder itself.
     * "hello" is 5 UTF-8 bytes, which gives size 5UL.
     */
    @Test
    fun listsTheDriveAndCreatesFolders() = test { root ->
        File(drive, "notes.txt").writeText("hello")
        val docs = root.createFolder("docs")
        val items = root.listFileItems().associateBy { it.name }
        assertEquals(setOf("notes.txt", "docs"), items.keys)
        assertEquals(5UL, (items["notes.txt"] as MementoFile).size)
        assertEquals(docs, items["docs"] as MementoFolder)
        assertEquals(root, docs.parent)
        assertTrue(File(drive, "docs").isDirectory)
        // A second folder with the same name fails with NameNotUniqueException. A name containing
        // a separator is rejected rather than creating nested folders.
        assertFailsWith<NameNotUniqueException> { root.createFolder("docs") }
        assertFailsWith<FileNameProblemException> { root.createFolder("a/b") }
        assertEquals(emptyList(), docs.listFileItems())
    }

    @Test
    fun uploadsWithProgressResumesAndUpdatesAFile() = test { root ->
        val data = ByteArray(3_000_000) { it.toByte() }
        assertEquals(3_000_000UL, upload(root, "one.bin", data).size)
        assertTrue(File(drive, "one.bin").readBytes().contentEquals(data))

        // A paused upload resumes from its snapshot: the file is appended to and the hash goes on.
        val chunk = LocalStorageController.DEFAULT_BUFFER_SIZE
        // Holds only the first chunk and is never closed, so the upload copies one buffer and then
        // waits for more. That wait is where it is cancelled.
        val firstPart = OkioSimpleTransferChannel().apply { writeData(data, 0, chunk) }
        val state = VolatileUploadState(currentSourceHash = GoogleStorageHashAlgorithmFactory.provideAlgorithm())
        val paused = launch(Dispatchers.IO) {
            root.uploadFile(root, "two.bin", data.size.toULong(), firstPart, false, sha256(data), null, state)
        }
        // Polls every 10 ms until one full buffer is counted. Cancelling and joining before the
        // snapshot means no further write can change the state.
        while (state.getBytesTransferred() < chunk.toULong()) delay(10)
        paused.cancel()
        paused.join()
        val snapshot = state.snapshot()
        // A new algorithm is seeded with the snapshot's hash state, so hashing continues from byte
        // chunk instead of restarting.
        val resumedHash = GoogleStorageHashAlgorithmFactory.provideAlgorithm().apply { initializeWithSpecificHash(snapshot.currentSourceHashState!!) }
        val rest = OkioSimpleTransferChannel().apply { writeData(data, chunk, data.size - chunk); close() }
        // The rest starts at offset chunk, for example 3,000,000 − chunk bytes. The file matching
        // data in full shows that the resumed upload appended rather than rewrote.
        root.uploadFile(root, "two.bin", data.size.toULong(), rest, false, sha256(data), snapshot, VolatileUploadState(chunk.toULong(), resumedHash))
        assertTrue(File(drive, "two.bin").readBytes().contentEquals(data))

        // A source that does not match the expected hash leaves no file behind.
        val wrong = OkioSimpleTransferChannel().apply { writeData(data, 0, 10); close() }
        assertFailsWith<SourceAndCalculatedHashesNotMatchingException> {
            // The source holds bytes 0..9, but the expected hash is of ten zero bytes, so the
            // hashes differ. No bad.bin may remain afterwards.
            root.uploadFile(root, "bad.bin", 10UL, wrong, false, sha256(ByteArray(10)), null,
                VolatileUploadState(currentSourceHash = GoogleStorageHashAlgorithmFactory.provideAlgorithm()))
        }
        assertFalse(File(drive, "bad.bin").exists())
        // one.bin already exists and overwrite defaults to false.
        assertFailsWith<FileAlreadyExistsException> { upload(root, "one.bin", data) }

        val newData = "replaced".encodeToByteArray()
        val source = OkioTransferChannel().apply { writeData(newData) }
        // The source is wrapped with a control whose lambda gives BytesTransferred(0UL), so the
        // update starts at the beginning. "replaced" is 8 bytes, and the file shrinks from
        // 3,000,000 bytes to exactly those 8.
        val updated = controller.updateFile(root.getFile("one.bin"), SourceBytesTransferredAndControl(source, OldTransferControl { BytesTransferred(0UL) }),
            newData.size.toULong(), sha256(newData), UploadControl()) {}
        assertEquals(8UL, updated.size)
        assertEquals("replaced", File(drive, "one.bin").readText())
    }

    @Test
    fun downloadsFromAnOffset() = test { root ->
        File(drive, "data.txt").writeText("0123456789")
        val sink = OkioSimpleTransferChannel()
        // Offset 4 of "0123456789" leaves "456789". handleBytesReceived collects what the transfer
        // wrote into the sink until the sink ends.
        controller.getFileData(root.getFile("data.txt"), 4UL, this, sink)
        val received = mutableListOf<Byte>()
        sink.handleBytesReceived { received += it.toList() }
        assertEquals("456789", received.toByteArray().decodeToString())

        // The overload without a sink returns a transfer to read from. Offset 7 leaves exactly the
        // three bytes "789".
        val transfer = controller.getFileData(root.getFile("data.txt"), 7UL)
        assertEquals("789", transfer.transferSource.blockingReadByteArray(3UL).decodeToString())
    }

    @Test
    fun renames() = test { root ->
        File(drive, "a.txt").writeText("a")
        File(drive, "b.txt").writeText("b")
        val renamed = root.getFile("a.txt").rename("c.txt")
        assertEquals("c.txt", renamed.name)
        // The folder holds exactly b.txt and c.txt, so the rename removed a.txt. Renaming onto
        // b.txt then clashes.
        assertEquals(setOf("b.txt", "c.txt"), drive.list()!!.toSet())
        assertFailsWith<NameNotUniqueException> { renamed.rename("b.txt") }
    }

    @Test
    fun copiesAndMovesWithOverwriteOrANewName() = test { root ->
        File(drive, "src/inner").mkdirs()
        File(drive, "src/inner/deep.txt").writeText("deep")
        File(drive, "src/report.txt").writeText("new")
        File(drive, "dst").mkdir()
        File(drive, "dst/report.txt").writeText("old")
        val src = root.getFolder("src")
        val dst = root.getFolder("dst")
        val report = src.getFile("report.txt")

        // report.txt already exists in dst, so the check returns exactly one FilesWithSameName,
        // and its source is report.
        val clash = controller.checkIfTransferIsPossible(setOf(report), dst, true).single() as FilesWithSameName
        assertEquals(report, clash.source)
        // Without overwrite the copy fails. A new name avoids the clash, and overwrite = true
        // replaces "old" with "new".
        assertFailsWith<FileAlreadyExistsException> { report.copy(dst, progress = {}) }
        report.copy(dst, newName = "report2.txt", progress = {})
        report.copy(dst, overwrite = true, progress = {})
        assertEquals("new", File(drive, "dst/report.txt").readText())
        assertEquals("new", File(drive, "dst/report2.txt").readText())

        // A folder copied into its own subtree is copied once, without the copy itself.
        src.copy(src.getFolder("inner"), progress = {})
        // The copy of src lands in src/inner/src. Since src/inner/src/inner/src is absent, the
        // copy was not copied into itself again.
        assertEquals("deep", File(drive, "src/inner/src/inner/deep.txt").readText())
        assertFalse(File(drive, "src/inner/src/inner/src").exists())

        File(drive, "src/report.txt").writeText("moved")
        // move with overwrite replaces dst/report.txt. Moving src as moved-src then takes its
        // whole subtree and leaves no src behind.
        src.getFile("report.txt").move(dst, overwrite = true)
        assertEquals("moved", File(drive, "dst/report.txt").readText())
        val moved = src.move(dst, newName = "moved-src")
        assertEquals("moved-src", moved.name)
        assertFalse(File(drive, "src").exists())
        assertEquals("deep", File(drive, "dst/moved-src/inner/deep.txt").readText())
    }

    @Test
    fun movesToTheTrashAndDeletes() = test { root ->
        File(drive, "folder").mkdir()
        File(drive, "folder/inside.txt").writeText("inside")
        File(drive, "gone.txt").writeText("gone")
        // With false the folder goes to the trash. With true the file leaves no entry starting
        // with "gone" there.
        root.getFolder("folder").delete(false)
        root.getFile("gone.txt").delete(true)
        assertEquals(emptyList(), drive.list()!!.toList())
        // Expects exactly one trash entry named folder- plus a suffix, holding the folder's
        // content.
        val trashed = File(TestHome.folder, ".local/share/Trash/files").listFiles()!!.single { it.name.startsWith("folder-") }
        assertEquals("inside", File(trashed, "inside.txt").readText())
        assertFalse(File(TestHome.folder, ".local/share/Trash/files").list()!!.any { it.startsWith("gone") })
    }

    @Test
    fun searchesByName() = test { root ->
        File(drive, "Reports/2024").mkdirs()
        File(drive, "Reports/2024/report-march.pdf").writeText("m")
        File(drive, "other.txt").writeText("o")
        // null searches the whole drive. "REPORT" matches "Reports" and "report-march.pdf"
        // regardless of case, but neither the year folder nor other.txt.
        val results = controller.search(null, "REPORT").toList()
        assertEquals(setOf("Reports", "report-march.pdf"), results.map { it.name }.toSet())
        val file = results.single { !it.isFolder }
        // A result's parentLocation id is the absolute path of its folder. Converting the result
        // gives the file's size, 1 byte for "m".
        assertEquals(File(drive, "Reports/2024").absolutePath, file.parentLocation.provideFileId())
        assertEquals(1UL, (file.convertToMementoFileItem() as MementoFile).size)
        // A path as the first argument limits the search to that folder.
        assertEquals(listOf("report-march.pdf"), controller.search(File(drive, "Reports/2024").path, "march").toList().map { it.name })
    }

    @Test
    fun readsMetadataAndStorageSpace() = test { root ->
        File(drive, "photo.jpg").writeText("jpg")
        // The bytes are plain text, yet fileType is IMAGE. metadata.path is the parent folder's
        // path, not the file's own.
        val metadata = controller.getItemMetadata(root.getFile("photo.jpg"))
        assertEquals("photo.jpg", metadata.name)
        assertEquals(drive.absolutePath, metadata.path)
        assertEquals(FileType.IMAGE, metadata.fileType)
        val info = controller.getStorageInfo()
        val store = Files.getFileStore(drive.toPath())
        assertEquals(SupportedStorageProviderType.LOCAL, info.driveType)
        // Total space comes from the folder's FileStore, and usedSize is total minus free.
        assertEquals(store.totalSpace.toULong(), info.totalSize)
        assertEquals(info.totalSize - info.freeSize, info.usedSize)
    }

    @Test
    fun reportsAChangeInAWatchedFolder() = test { root ->
        val folder = root.createFolder("watched")
        val changed = CompletableDeferred<Unit>()
        // The callback completes the deferred on any reported change. A file written outside the
        // controller must trigger it within the 30-second timeout.
        folder.storageController!!.watchFolderForChanges(folder) { changed.complete(Unit) }
        File(drive, "watched/new.txt").writeText("new")
        changed.await()
    }
}
