package com.evrinor.memento.client.common.storage

import com.evrinor.common.statemachine.CancelOperation
import com.evrinor.common.statemachine.OperationStatus
import com.evrinor.common.statemachine.PauseOperation
import com.evrinor.common.statemachine.ResumeOperation
import com.evrinor.memento.client.common.statemachine.storage.ConnectionIsMetered
import com.evrinor.memento.client.common.statemachine.storage.ConnectionIsNotMetered
import com.evrinor.memento.client.common.statemachine.storage.CopyingFileOperation
import com.evrinor.memento.client.common.statemachine.storage.CopyingFolderOperation
import com.evrinor.memento.client.common.statemachine.storage.FileTransferVerificationOperation
import com.evrinor.memento.client.common.statemachine.storage.MeteredPermissionDenied
import com.evrinor.memento.client.common.statemachine.storage.RenamingFileItemOperation
import com.evrinor.memento.client.common.statemachine.storage.RequestFileTransferValidation
import com.evrinor.memento.client.common.statemachine.storage.RequestLocalStorage
import com.evrinor.memento.client.common.statemachine.storage.RequestOAuthTokenBecauseRemoteAccountIsAdded
import com.evrinor.memento.client.common.statemachine.storage.TransferOperationType
import com.evrinor.memento.client.common.statemachine.storage.TransferOperationType.COPY
import com.evrinor.memento.client.common.statemachine.storage.TransferOperationType.MOVE
import com.evrinor.memento.client.common.statemachine.storage.UserClickedApplyToAll
import com.evrinor.memento.client.common.statemachine.storage.UserFileStorageState
import com.evrinor.memento.client.common.statemachine.storage.UserRequestedFileDeletion
import com.evrinor.memento.client.common.statemachine.storage.UserRequestedFolderCreation
import com.evrinor.memento.client.common.statemachine.storage.UserRequestedRename
import com.evrinor.memento.client.common.statemachine.storage.UserSawRenameProblems
import com.evrinor.memento.client.common.statemachine.storage.UserSolvedSingleTransferProblem
import com.evrinor.memento.common.components.LocalDrive
import com.evrinor.memento.common.components.file_validation.FileTransferSolution
import com.evrinor.memento.common.model.files.MementoFileItem
import com.evrinor.memento.common.model.files.MementoFolder
import com.evrinor.memento.common.usecase.remote_storage.SupportedStorageProviderType
import com.evrinor.utils.TestHome
import java.io.File
import kotlin.random.Random
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Timeout

/**
 * Copying and moving between a local drive and a Dropbox account of the stand-in, and deleting,
 * renaming and creating folders, through the state machine as the program builds it.
 */
@Timeout(300)
class StorageTransferTest {
    @Test
    fun aFileCopiedToTheCloudAndBackArrivesWithTheSameBytes() = runTest {
        // 300,000 random bytes are written to the drive and kept for byte-by-byte comparison after
        // each leg.
        val bytes = Random.nextBytes(300_000).also { File(drive, "photo.bin").writeBytes(it) }
        // transfer only sends the validation request. finished then waits for the copy's completed
        // entry and returns its status.
        transfer(COPY, local("photo.bin"), cloudRoot())
        assertEquals(OperationStatus.SUCCESS, finished("photo.bin"))
        assertTrue(bytes.contentEquals(File(cloud, "photo.bin").readBytes()))
        File(drive, "back").mkdirs()
        // The uploaded file is found by listing the remote root after the upload. back must exist
        // on disk before local("back") lists the root, otherwise single throws.
        transfer(COPY, cloudRoot().listFileItems().single { it.name == "photo.bin" }, local("back") as MementoFolder)
        // finished would return at once here because the upload's completed entry already has this
        // description. So the test waits for a second completed photo.bin, which is the download.
        device.storage { state -> state.completed().count { it.first.description() == "photo.bin" } == 2 }
        assertTrue(bytes.contentEquals(File(drive, "back/photo.bin").readBytes()))
    }

    @Test
    fun aFolderMovedToTheCloudArrivesWholeAndLeavesTheDrive() = runTest {
        File(drive, "album/sub").mkdirs()
        File(drive, "album/a.txt").writeText("first")
        File(drive, "album/sub/b.txt").writeText("second")
        transfer(MOVE, local("album"), cloudRoot())
        // Any successful completed operation whose description starts with album ends the wait, so
        // the folder move's own description need not be exactly "album".
        device.storage { state -> state.completed().any { it.first.description().startsWith("album") && it.second == OperationStatus.SUCCESS } }
        assertEquals("first", File(cloud, "album/a.txt").readText())
        assertEquals("second", File(cloud, "album/sub/b.txt").readText())
        // After a move the source folder must be gone from the drive.
        assertFalse(File(drive, "album").exists())
    }

    @Test
    fun aFileMovedWithinTheDriveLeavesItsPlace() = runTest {
        File(drive, "shelf").mkdirs()
        File(drive, "note.txt").writeText("note")
        // The cast throws ClassCastException if the provider lists shelf as something other than a
        // MementoFolder.
        transfer(MOVE, local("note.txt"), local("shelf") as MementoFolder)
        assertEquals(OperationStatus.SUCCESS, finished("note.txt"))
        assertEquals("note", File(drive, "shelf/note.txt").readText())
        assertFalse(File(drive, "note.txt").exists())
    }

    @Test
    fun aNameConflictIsSolvedByRenamingOneItemOrReplacingAll() = runTest {
        // Each name exists on both sides with different text, "new" locally and "old" in the
        // cloud, so the content left afterwards shows which solution ran.
        listOf("clash.txt", "r1.txt", "r2.txt").forEach { File(drive, it).writeText("new"); File(cloud, it).writeText("old") }
        transfer(COPY, local("clash.txt"), cloudRoot())
        // One validation request produces one entry in transferProblemMap. Its key and the single
        // problem's id are what the solution action needs.
        val (single, problems) = device.storage { it.transferProblemMap.isNotEmpty() }.transferProblemMap.entries.single()
        // RENAME keeps the existing file and stores the incoming one under a numbered name:
        // clash.txt stays "old" and clash (1).txt gets "new".
        device.send(UserSolvedSingleTransferProblem(single, problems.transferProblems.single().problemId, FileTransferSolution.RENAME))
        assertEquals(OperationStatus.SUCCESS, finished("clash.txt"))
        assertEquals("old", File(cloud, "clash.txt").readText())
        assertEquals("new", File(cloud, "clash (1).txt").readText())

        // Both files go in one request, so their two conflicts share one map entry that
        // UserClickedApplyToAll can solve together.
        device.send(RequestFileTransferValidation(COPY, setOf(local("r1.txt"), local("r2.txt")), cloudRoot()))
        // single requires the first conflict's entry to have left the map once it was solved; a
        // leftover entry would make it throw.
        val (all, both) = device.storage { it.transferProblemMap.isNotEmpty() }.transferProblemMap.entries.single()
        assertEquals(2, both.transferProblems.size)
        // REPLACE applied to all overwrites both cloud files, so both read "new" afterwards.
        device.send(UserClickedApplyToAll(all, FileTransferSolution.REPLACE))
        finished("r1.txt")
        finished("r2.txt")
        assertEquals(listOf("new", "new"), listOf("r1.txt", "r2.txt").map { File(cloud, it).readText() })
    }

    @Test
    fun aMeteredConnectionAsksFirstAndADeniedTransferWaitsForAnUnmeteredOne() = runTest {
        File(drive, "metered.txt").writeText("metered")
        // The connection is marked metered before the transfer, so validation stops at a
        // permission request instead of starting.
        device.send(ConnectionIsMetered)
        transfer(COPY, local("metered.txt"), cloudRoot())
        // Waits for both the permission request and the validation request held back for it.
        device.storage { it.meteredPermissionRequest != null && it.validationRequestWaitingForPermission != null }
        // Denying without dontAskAgain moves the request into
        // requestsWaitingForNonMeteredConnection, and nothing is written to the cloud yet.
        device.send(MeteredPermissionDenied(dontAskAgain = false))
        device.storage { it.requestsWaitingForNonMeteredConnection.size == 1 }
        assertFalse(File(cloud, "metered.txt").exists())
        // An unmetered connection releases the waiting request; finished then sees it succeed.
        device.send(ConnectionIsNotMetered)
        assertEquals(OperationStatus.SUCCESS, finished("metered.txt"))
        assertEquals("metered", File(cloud, "metered.txt").readText())

        // A transfer running when the connection becomes metered pauses, asking, and goes on once it is not.
        File(drive, "running.bin").writeBytes(Random.nextBytes(20_000_000))
        StorageTestDevice.server.dropbox.delayMillis = 1_000
        transfer(COPY, local("running.bin"), cloudRoot())
        // running matches only CopyingFileOperation entries by file name.
        device.storage { it.running("running.bin") != null }
        device.send(ConnectionIsMetered)
        // A transfer already under way produces a request with isRunningTransfer set and is paused
        // until the answer comes.
        device.storage { it.meteredPermissionRequest?.isRunningTransfer == true && it.running("running.bin")?.isTransferPaused == true }
        // The delay is cleared before the connection is unmetered, so the rest of the upload runs
        // at full speed and later tests start with 0.
        StorageTestDevice.server.dropbox.delayMillis = 0
        device.send(ConnectionIsNotMetered)
        assertEquals(OperationStatus.SUCCESS, finished("running.bin"))
        assertEquals(20_000_000, File(cloud, "running.bin").length())
    }

    @Test
    fun aTransferShowsProgressPausesResumesAndACancelledOneLeavesNothing() = runTest {
        val bytes = Random.nextBytes(20_000_000).also { File(drive, "large.bin").writeBytes(it) }
        StorageTestDevice.server.dropbox.delayMillis = 1_500
        transfer(COPY, local("large.bin"), cloudRoot())
        // Waits until progress is above 0, then takes the operation's key from
        // runningOperationsMap by description, because PauseOperation and ResumeOperation need
        // that key.
        val id = device.storage { state -> state.running("large.bin")?.progressPercentage?.let { it > 0 } == true }
            .operations.runningOperationsMap.entries.single { it.value.description() == "large.bin" }.key
        device.send(PauseOperation(id))
        // Both the pause flag and a saved upload snapshot must be set before the test checks that
        // no cloud file exists yet.
        device.storage { state -> state.running("large.bin")?.let { it.isTransferPaused && it.snapshotOfUploadState != null } == true }
        assertFalse(File(cloud, "large.bin").exists())
        // The delay is cleared before resuming so the rest of the upload is not slowed.
        StorageTestDevice.server.dropbox.delayMillis = 0
        device.send(ResumeOperation(id))
        assertEquals(OperationStatus.SUCCESS, finished("large.bin"))
        assertTrue(bytes.contentEquals(File(cloud, "large.bin").readBytes()))

        // The cloud file is seeded directly with the same bytes, then copied down under a 3,000 ms
        // delay so the download is still running when it is cancelled.
        File(cloud, "dropped.bin").writeBytes(bytes)
        File(drive, "back").mkdirs()
        StorageTestDevice.server.dropbox.delayMillis = 3_000
        transfer(COPY, cloudRoot().listFileItems().single { it.name == "dropped.bin" }, local("back") as MementoFolder)
        val dropped = device.storage { it.running("dropped.bin") != null }.operations.runningOperationsMap.entries.single { it.value.description() == "dropped.bin" }.key
        // Polls every 20 ms, for up to 10 s, until the download has started writing locally, so
        // the cancel hits a transfer that has already left a file behind.
        withTimeout(10_000) { while (!File(drive, "back/dropped.bin").exists()) delay(20) }
        device.send(CancelOperation(dropped))
        // A cancelled transfer gets a completed entry with status CANCELLED.
        assertEquals(OperationStatus.CANCELLED, finished("dropped.bin"))
        // The partly written local file must disappear within 10 s of the cancel.
        withTimeout(10_000) { while (File(drive, "back/dropped.bin").exists()) delay(20) }
        StorageTestDevice.server.dropbox.delayMillis = 0
    }

    @Test
    fun aFolderTransferPausedBetweenItsFilesResumesWhereItStopped() = runTest {
        File(drive, "batch").mkdirs()
        // contents[i] holds the bytes of f(i+1).bin, three 9,000,000-byte files, checked by index
        // at the end.
        val contents = (1..3).map { n -> Random.nextBytes(9_000_000).also { File(drive, "batch/f$n.bin").writeBytes(it) } }
        StorageTestDevice.server.dropbox.delayMillis = 800
        transfer(COPY, local("batch"), cloudRoot())
        // Returns the folder copy named batch, or null if there is none or more than one.
        fun UserFileStorageState.batch() = operations.runningOperationsMap.values.filterIsInstance<CopyingFolderOperation>().singleOrNull { it.folder.name == "batch" }
        // Waits until progressFiles begins with "1/" so the pause is sent while the folder
        // transfer is partway through its files.
        val id = device.storage { it.batch()?.progressFiles?.startsWith("1/") == true }
            .operations.runningOperationsMap.entries.single { (_, op) -> op is CopyingFolderOperation && op.folder.name == "batch" }.key
        device.send(PauseOperation(id))
        // The pause counts as done only once the folder snapshot is saved as well.
        device.storage { it.batch()?.let { op -> op.isTransferPaused && op.snapshotOfUploadFolderState != null } == true }
        StorageTestDevice.server.dropbox.delayMillis = 0
        device.send(ResumeOperation(id))
        // The folder copy's completion is matched by its type and folder name, not by description.
        device.storage { state -> state.completed().any { (op, status) -> op is CopyingFolderOperation && op.folder.name == "batch" && status == OperationStatus.SUCCESS } }
        contents.forEachIndexed { i, bytes -> assertTrue(bytes.contentEquals(File(cloud, "batch/f${i + 1}.bin").readBytes())) }
    }

    @Test
    fun itemsAreDeletedRenamedAndCreatedAndTransfersIntoTheirOwnSubtreeRefused() = runTest {
        File(drive, "nest/inner").mkdirs()
        // Asks to move nest into its own child inner. The check after the folder creation expects
        // no verification operation for nest, running or completed, and inner still in place.
        device.send(RequestFileTransferValidation(MOVE, setOf(local("nest")), local("nest").let { (it as MementoFolder).listFileItems().single() } as MementoFolder))
        device.send(UserRequestedFolderCreation("made", cloudRoot()))
        assertEquals(OperationStatus.SUCCESS, finished("made"))
        assertTrue(File(cloud, "made").isDirectory)
        assertTrue(File(drive, "nest/inner").isDirectory)
        // storage { true } returns the first state the flow emits; running operations and
        // completed ones are combined into one list.
        val operations = device.storage { true }.operations.let { it.runningOperationsMap.values + it.completedOperationsMap.values.map { op -> op.first } }
        assertTrue(operations.none { it is FileTransferVerificationOperation && it.sourceSet.any { item -> item.name == "nest" } })

        listOf("plain.txt", "trashed.txt", "gone.txt").forEach { File(drive, it).writeText(it) }
        // A new name containing a slash yields an entry in renameOrCreateFolderProblemMap with at
        // least one problem.
        device.send(UserRequestedRename(local("plain.txt"), "re/named"))
        val problem = device.storage { it.renameOrCreateFolderProblemMap.isNotEmpty() }.renameOrCreateFolderProblemMap.entries.single()
        assertTrue(problem.value.isNotEmpty())
        // Acknowledging the problems clears the entry, which the next wait checks before a valid
        // rename is sent.
        device.send(UserSawRenameProblems(problem.key))
        device.storage { it.renameOrCreateFolderProblemMap.isEmpty() }
        device.send(UserRequestedRename(local("plain.txt"), "renamed.txt"))
        // permanentDelete = false sends the file to the trash, while the next request deletes
        // gone.txt for good.
        device.send(UserRequestedFileDeletion(local("trashed.txt"), permanentDelete = false))
        device.send(UserRequestedFileDeletion(local("gone.txt"), permanentDelete = true))
        listOf("trashed.txt", "gone.txt").forEach { assertEquals(OperationStatus.SUCCESS, finished(it)) }
        // The rename's completion is matched by operation type, since the check by description is
        // only used for the deletions.
        device.storage { state -> state.completed().any { it.first is RenamingFileItemOperation && it.second == OperationStatus.SUCCESS } }
        assertEquals("plain.txt", File(drive, "renamed.txt").readText())
        assertFalse(File(drive, "trashed.txt").exists() || File(drive, "gone.txt").exists())
        // The trashed file is looked for under .local/share/Trash/files in the user.home set by
        // start. startsWith allows the trash to keep it under a changed name.
        assertTrue(File(System.getProperty("user.home"), ".local/share/Trash/files").walk().any { it.name.startsWith("trashed.txt") })
    }

    companion object {
        private val drive = File(TestHome.folder, "drive")
        private val cloud by lazy { File(StorageTestDevice.server.dataFolder, "dropbox") }
        /**
         * Holds the tests back while one of them runs on the shared device, folders and server
         * delay.
         */
        private val lock = Mutex()
        /**
         * Set once by the first runTest and reused by every later test.
         */
        private lateinit var device: StorageTestDevice
        private lateinit var localId: String
        private lateinit var dropboxId: String

        /**
         * Pairs each completed operation with its final status, in the order of
         * completedOperationsMap's values.
         */
        private fun UserFileStorageState.completed() = operations.completedOperationsMap.values.map { it.first to it.second }

        private fun UserFileStorageState.running(name: String) =
            operations.runningOperationsMap.values.filterIsInstance<CopyingFileOperation>().singleOrNull { it.file.name == name }

        /**
         * Lists the local root again on each call, so newly written files are found. single throws
         * if no item at the root has that name.
         */
        private suspend fun local(name: String): MementoFileItem =
            device.machine.localStorageProvider.getStorageController(localId)!!.getPersonalRootFolder().listFileItems().single { it.name == name }

        /**
         * Asks the Dropbox controller for its root on each call; the !! throws if dropboxId has no
         * controller.
         */
        private suspend fun cloudRoot(): MementoFolder = device.machine.remoteStorageProvider.getStorageController(dropboxId)!!.getPersonalRootFolder()

        /**
         * Sends a validation request for one item; the transfer itself starts only if validation
         * lets it.
         */
        private suspend fun transfer(type: TransferOperationType, item: MementoFileItem, target: MementoFolder) =
            device.send(RequestFileTransferValidation(type, setOf(item), target))

        /** How the last transfer of the file of this name ended. */
        private suspend fun finished(name: String): OperationStatus = device.storage { state ->
            state.completed().any { it.first.description() == name }
        }.completed().last { it.first.description() == name }.second

        /** One registered device with a local drive and a Dropbox account, both shown. */
        private fun runTest(block: suspend () -> Unit) = runBlocking {
            // The lock is held across both setup and block, so a test never sees the device half
            // set up or another test's files and delay.
            lock.withLock {
                // Only the first test to get the lock builds the device; the others reuse it.
                if (!::device.isInitialized) {
                    drive.mkdirs()
                    device = StorageTestDevice.start()
                    device.register("mover@example.com")
                    device.send(RequestLocalStorage(LocalDrive(drive.absolutePath)))
                    // The local drive's id is read from the first state that shows a LOCAL
                    // provider.
                    localId = device.storage { s -> s.individualStorageStates.values.any { it.supportedStorageProvider == SupportedStorageProviderType.LOCAL } }
                        .individualStorageStates.values.single { it.supportedStorageProvider == SupportedStorageProviderType.LOCAL }.storageId
                    device.send(RequestOAuthTokenBecauseRemoteAccountIsAdded(SupportedStorageProviderType.DROPBOX, "mover@example.com"))
                    // Once two storages are available, the Dropbox id is the one that is not
                    // localId.
                    dropboxId = device.storage { it.availableStorageIds.size == 2 }.availableStorageIds.single { it != localId }
                }
                block()
            }
        }
    }
}
