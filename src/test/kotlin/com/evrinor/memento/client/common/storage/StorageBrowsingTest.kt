/*
 * Runs the client's storage state machine against a small folder tree written once on disk, and
 * for two tests against a Dropbox account, and checks what the tree view, list view, picker,
 * search, metadata and thumbnail states hold. Every test goes through runTest, which holds a
 * shared mutex, builds the drive and device on first use and only then runs the body, so all tests
 * share one device and run one at a time. A test sends events with device.send, then waits with
 * device.storage for a state that passes a check and reads its answer from that state. Files a
 * test adds at the drive's root are deleted again, and tests that switch to the LIST view type
 * switch back to TREE, because later tests expect the root's first layout.
 */
package com.evrinor.memento.client.common.storage

import com.evrinor.memento.client.common.statemachine.storage.FileCategory
import com.evrinor.memento.client.common.statemachine.storage.GetStorageInfo
import com.evrinor.memento.client.common.statemachine.storage.MementoSearchFilters
import com.evrinor.memento.client.common.statemachine.storage.SearchResultsOrFailure
import com.evrinor.memento.client.common.statemachine.storage.SearchSuccess
import com.evrinor.memento.client.common.statemachine.storage.StorageIdTypeAndDisplayName
import com.evrinor.memento.client.common.statemachine.storage.UserFileStorageState
import com.evrinor.memento.client.common.statemachine.storage.UserRequestedClearSearch
import com.evrinor.memento.client.common.statemachine.storage.UserRequestedFilterSearchResults
import com.evrinor.memento.client.common.statemachine.storage.UserRequestedHideHiddenFiles
import com.evrinor.memento.client.common.statemachine.storage.UserRequestedShowHiddenFiles
import com.evrinor.memento.client.common.statemachine.storage.UserRequestedSearch
import com.evrinor.memento.client.common.statemachine.storage.UserRequestedShowSelectedItem
import com.evrinor.memento.client.common.statemachine.storage.UserSelectedBackForListView
import com.evrinor.memento.client.common.statemachine.storage.UserSelectedFileViewType
import com.evrinor.memento.client.common.statemachine.storage.UserSelectedFolderForListView
import com.evrinor.memento.client.common.statemachine.storage.PresentableFileItemNode
import com.evrinor.memento.client.common.statemachine.storage.RequestOAuthTokenBecauseRemoteAccountIsAdded
import com.evrinor.memento.client.common.statemachine.storage.UserRequestedRemoveStorage
import com.evrinor.memento.client.common.statemachine.storage.UserRequestedShowThumbnail
import com.evrinor.memento.common.model.files.MementoFile
import com.evrinor.memento.client.common.statemachine.storage.RemoveItemMetadata
import com.evrinor.memento.client.common.statemachine.storage.UserRequestedShowItemMetadata
import com.evrinor.memento.client.common.statemachine.storage.RequestLocalStorage
import com.evrinor.memento.client.common.statemachine.storage.StorageProviderVisible
import com.evrinor.memento.client.common.statemachine.storage.UserClosedFolder
import com.evrinor.memento.client.common.statemachine.storage.UserOpenedActionFolder
import com.evrinor.memento.client.common.statemachine.storage.UserOpenedFolder
import com.evrinor.memento.client.common.statemachine.storage.UserRefreshedSingleStorage
import com.evrinor.memento.client.common.statemachine.storage.UserSelectedFileSortType
import com.evrinor.memento.client.compose.screens.file_browser.file_browser_screens.presentableTreeToIndentedList
import com.evrinor.memento.common.components.FileViewType
import com.evrinor.memento.common.components.LocalDrive
import com.evrinor.memento.common.components.SortBy
import com.evrinor.memento.common.usecase.remote_storage.SupportedStorageProviderType
import com.evrinor.utils.TestHome
import java.io.File
import java.util.Collections
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.junit.jupiter.api.Timeout

/**
 * Browsing a local drive through the state machine as the program builds it: the root shown, a
 * folder opened and closed, the list view, the storage's sort and hidden-files settings, and a
 * search of the drive and a Dropbox account.
 */
@Timeout(180)
class StorageBrowsingTest {
    /**
     * Gives the names of the direct children in their stored order; the `!!` makes the test fail
     * on a folder whose children are not loaded, such as a closed one.
     */
    private fun PresentableFileItemNode.names() = children!!.map { it.mementoFileItem.name }

    /**
     * Waits until this drive's root is loaded and returns it; on a fresh device this includes the
     * listing that StorageProviderVisible starts in runTest.
     */
    private suspend fun root() = device.storage { it.loadedFoldersMap[storageId] != null }.loadedFoldersMap[storageId]!!

    @Test
    fun openingAFolderLoadsAndSortsItsChildrenAndClosingItFoldsThem() = runTest {
        val root = root()
        // Folders come first, then files by name; .hidden is not listed until hidden items are
        // asked for.
        assertEquals(listOf("docs", "zeta", "a.txt", "big.bin", "old.txt"), root.names())
        // This node is a snapshot from before the open, so the test finds docs again in the new
        // state rather than reading isOpen from it.
        val docs = root.children!!.first { it.mementoFileItem.name == "docs" }
        device.send(UserOpenedFolder(docs))
        val opened = device.storage { state -> state.loadedFoldersMap[storageId]!!.children!!.first { it.mementoFileItem.name == "docs" }.isOpen }
            .loadedFoldersMap[storageId]!!.children!!.first { it.mementoFileItem.name == "docs" }
        // The inner folder comes first, then the two files by name, B.txt before c.txt.
        assertEquals(listOf("inner", "B.txt", "c.txt"), opened.names())
        device.send(UserClosedFolder(opened))
        val closed = device.storage { state -> !state.loadedFoldersMap[storageId]!!.children!!.first { it.mementoFileItem.name == "docs" }.isOpen }
            .loadedFoldersMap[storageId]!!.children!!.first { it.mementoFileItem.name == "docs" }
        // Closing drops the loaded children, so the node holds null rather than an empty list.
        assertNull(closed.children)
    }

    @Test
    fun theRootIsSortedByDateAndSizeAndShowsHiddenFilesOnlyWhenAsked() = runTest {
        root()
        // With SIZE the files run from largest to smallest: big.bin 4096 bytes, old.txt 8, a.txt
        // 1, .hidden 0; the two folders stay in front.
        device.send(UserSelectedFileSortType(storageId, FileViewType.TREE, showHiddenItems = true, sortType = SortBy.SIZE))
        assertEquals(
            listOf("docs", "zeta", "big.bin", "old.txt", "a.txt", ".hidden"),
            device.storage { it.individualStorageStates[storageId]!!.sortBy == SortBy.SIZE && ".hidden" in it.loadedFoldersMap[storageId]!!.names() }
                .loadedFoldersMap[storageId]!!.names()
        )
        // Newest first: big.bin (1_500_000_000_000 ms), a.txt (1_200_000_000_000 ms), old.txt
        // (1_000_000_000_000 ms), as runTest set them.
        device.send(UserSelectedFileSortType(storageId, FileViewType.TREE, showHiddenItems = false, sortType = SortBy.BY_MODIFICATION_DATE))
        // The folders carry the dates of the test's run, so only the files' order is known.
        assertEquals(
            listOf("big.bin", "a.txt", "old.txt"),
            device.storage { ".hidden" !in it.loadedFoldersMap[storageId]!!.names() && it.loadedFoldersMap[storageId]!!.names()[2] == "big.bin" }
                .loadedFoldersMap[storageId]!!.names().drop(2)
        )
        // Going back to name order with hidden files off puts a.txt at index 2 again, the layout
        // that other tests expect.
        device.send(UserSelectedFileSortType(storageId, FileViewType.TREE, showHiddenItems = false, sortType = SortBy.BY_NAME))
        device.storage { it.loadedFoldersMap[storageId]!!.names()[2] == "a.txt" }
        // The show and hide events change the hidden setting alone, without a sort event.
        device.send(UserRequestedShowHiddenFiles(storageId))
        device.storage { ".hidden" in it.loadedFoldersMap[storageId]!!.names() }
        device.send(UserRequestedHideHiddenFiles(storageId))
        device.storage { ".hidden" !in it.loadedFoldersMap[storageId]!!.names() }
    }

    @Test
    fun aRefreshPicksUpAFileAddedOutside() = runTest {
        root()
        // Written straight to disk, outside the state machine, so the state can only learn of it
        // through the refresh.
        File(drive, "added.txt").writeText("added")
        device.send(UserRefreshedSingleStorage(storageId))
        device.storage { "added.txt" in it.loadedFoldersMap[storageId]!!.names() }
        // Removed so that later root listings match the five starting names; no second refresh is
        // sent.
        File(drive, "added.txt").delete()
    }

    @Test
    fun anOpenFolderIsWatchedAndUpdatesOnItsOwn() = runTest {
        val zeta = root().children!!.first { it.mementoFileItem.name == "zeta" }
        // zeta is opened first; the file written afterwards must appear with no refresh sent,
        // which only happens if the open folder is watched.
        device.send(UserOpenedFolder(zeta))
        device.storage { state -> state.loadedFoldersMap[storageId]!!.children!!.first { it.mementoFileItem.name == "zeta" }.isOpen }
        File(drive, "zeta/seen.txt").writeText("seen")
        // orEmpty lets the check run while the folder's children are still null.
        device.storage { state -> state.loadedFoldersMap[storageId]!!.children!!.first { it.mementoFileItem.name == "zeta" }.children.orEmpty().any { it.mementoFileItem.name == "seen.txt" } }
    }

    @Test
    fun theListViewsFolderIsWatchedAndUpdatesOnItsOwn() = runTest {
        val zeta = root().children!!.first { it.mementoFileItem.name == "zeta" }
        // The list view is pointed at a node taken from the tree view.
        device.send(UserSelectedFolderForListView(zeta))
        val shown = device.storage { it.loadedFoldersMapForListView[storageId]?.mementoFileItem == zeta.mementoFileItem }.loadedFoldersMapForListView[storageId]!!
        // The next node comes from the list view's own node, so the list view goes down one more
        // level into the empty inbox.
        device.send(UserSelectedFolderForListView(shown.children!!.first { it.mementoFileItem.name == "inbox" }))
        device.storage { it.loadedFoldersMapForListView[storageId]!!.mementoFileItem.name == "inbox" }
        // As with the tree, no refresh is sent; the wait passes only if the folder shown in the
        // list view is watched.
        File(drive, "zeta/inbox/arrived.txt").writeText("arrived")
        device.storage { "arrived.txt" in it.loadedFoldersMapForListView[storageId]!!.names() }
        File(drive, "zeta/inbox/arrived.txt").delete()
    }

    @Test
    fun theListViewGoesIntoAFolderAndBackAndFollowsTheSortAndHiddenFilesSettingsInTheTreesOrder() = runTest {
        val rootItem = root().mementoFileItem
        // Switching to LIST without naming a folder shows the storage's root.
        device.send(UserSelectedFileViewType(storageId, FileViewType.LIST))
        val shown = device.storage { it.loadedFoldersMapForListView[storageId]?.mementoFileItem == rootItem }.loadedFoldersMapForListView[storageId]!!
        device.send(UserSelectedFolderForListView(shown.children!!.first { it.mementoFileItem.name == "docs" }))
        val docs = device.storage { it.loadedFoldersMapForListView[storageId]!!.mementoFileItem.name == "docs" }.loadedFoldersMapForListView[storageId]!!
        assertEquals(listOf("inner", "B.txt", "c.txt"), docs.names())
        // Back from docs returns the list view to the root.
        device.send(UserSelectedBackForListView(storageId))
        device.storage { it.loadedFoldersMapForListView[storageId]!!.mementoFileItem == rootItem }
        // Each pair changes both the sort type and the hidden setting, so both maps must follow
        // both settings.
        for ((sortType, showHidden) in listOf(SortBy.SIZE to true, SortBy.BY_MODIFICATION_DATE to false)) {
            device.send(UserSelectedFileSortType(storageId, FileViewType.LIST, showHidden, sortType))
            // The wait needs the tree and the list view to agree on .hidden, so neither map is
            // read before it is rebuilt.
            val state = device.storage { state ->
                state.individualStorageStates[storageId]!!.sortBy == sortType &&
                    listOf(state.loadedFoldersMap, state.loadedFoldersMapForListView).all { (".hidden" in it[storageId]!!.names()) == showHidden }
            }
            // Flattens the tree root with the same settings; entries at indent 1 are the root's
            // children, so the list view must show them in the same order as the tree's first
            // level.
            val tree = presentableTreeToIndentedList(state.loadedFoldersMap[storageId]!!, sortType, showHiddenItems = showHidden, filterUsingFuzzySearch = false, requiredSequence = "")
            assertEquals(tree.filter { it.first == 1 }.map { it.second.mementoFileItem.name }, state.loadedFoldersMapForListView[storageId]!!.names())
        }
        // Resets both maps to name order with hidden files off, the starting layout.
        device.send(UserSelectedFileSortType(storageId, FileViewType.LIST, showHiddenItems = false, sortType = SortBy.BY_NAME))
        device.storage { it.loadedFoldersMap[storageId]!!.names()[2] == "a.txt" && it.loadedFoldersMapForListView[storageId]!!.names()[2] == "a.txt" }
        device.send(UserSelectedFileViewType(storageId, FileViewType.TREE))
    }

    @Test
    fun theListViewOpensOnAFolderBelowTheRootAndThePickerStillOpensItsOwnFolders() = runTest {
        // Fails the test if the node's children are not loaded or hold no item of that name.
        fun PresentableFileItemNode.child(name: String) = children!!.first { it.mementoFileItem.name == name }
        // docs is opened in the tree first so that its inner node exists to pass as the list
        // view's starting folder.
        device.send(UserOpenedFolder(root().child("docs")))
        val inner = device.storage { it.loadedFoldersMap[storageId]!!.child("docs").children != null }.loadedFoldersMap[storageId]!!.child("docs").child("inner")
        // The third argument opens the list view directly at docs/inner, two levels below the
        // root.
        device.send(UserSelectedFileViewType(storageId, FileViewType.LIST, inner))
        device.storage { it.loadedFoldersMapForListView[storageId]?.mementoFileItem == inner.mementoFileItem }
        // The picker keeps its own map, loadedFoldersActionMap; opening docs there must still load
        // its children while the list view stands elsewhere.
        device.send(UserOpenedActionFolder(device.storage { true }.loadedFoldersActionMap[storageId]!!.child("docs")))
        device.storage { it.loadedFoldersActionMap[storageId]!!.child("docs").children?.any { child -> child.mementoFileItem.name == "inner" } == true }
        // uncaught gathers exceptions from the default handler set in runTest; an empty list means
        // no thread ended on an exception.
        assertEquals(emptyList(), uncaught.toList())
        device.send(UserSelectedFileViewType(storageId, FileViewType.TREE))
    }

    @Test
    fun aFileGoneSinceItWasFoundShowsTheRootInTheListView() = runTest {
        // gone.txt is created, listed after a refresh and its item kept, then deleted and
        // refreshed away, so the state holds an item that no longer exists.
        val goneFile = File(drive, "gone.txt").apply { writeText("gone") }
        device.send(UserRefreshedSingleStorage(storageId))
        val root = device.storage { "gone.txt" in it.loadedFoldersMap[storageId]!!.names() }.loadedFoldersMap[storageId]!!
        val gone = root.children!!.first { it.mementoFileItem.name == "gone.txt" }.mementoFileItem
        goneFile.delete()
        device.send(UserRefreshedSingleStorage(storageId))
        device.storage { "gone.txt" !in it.loadedFoldersMap[storageId]!!.names() }
        device.send(UserSelectedFileViewType(storageId, FileViewType.LIST, root.children!!.first { it.mementoFileItem.name == "docs" }))
        device.storage { it.loadedFoldersMapForListView[storageId]?.mementoFileItem?.name == "docs" }
        // Asking to show the vanished file while the list view is at docs must move the list view
        // back to the root.
        device.send(UserRequestedShowSelectedItem(gone))
        device.storage { it.loadedFoldersMapForListView[storageId]?.mementoFileItem == root.mementoFileItem }
        assertEquals(emptyList(), uncaught.toList())
        device.send(UserSelectedFileViewType(storageId, FileViewType.TREE))
    }

    @Test
    fun aSearchFindsItemsOnTheDriveAndACloudAccountAndFiltersThemByCategoryAndYear() = runTest {
        // The Dropbox files are written into the server's data folder before the account is added,
        // so its first search sees them.
        val dropboxFolder = File(StorageTestDevice.server.dataFolder, "dropbox").apply { mkdirs() }
        File(dropboxFolder, "old-song.mp3").writeBytes(ByteArray(16))
        // bold.txt gets the same modification time as old.txt, so the year filter further down
        // keeps one file on each storage.
        File(dropboxFolder, "bold.txt").apply { writeText("bold") }.setLastModified(1_000_000_000_000)
        val dropbox = addDropbox()
        // An unfiltered search for "old", run in its own scope.
        device.send(UserRequestedSearch("old", MementoSearchFilters(), CoroutineScope(Dispatchers.Default)))
        // Maps a results map to storage id to set of names; orEmpty gives an empty set to a
        // storage with no results yet.
        fun UserFileStorageState.names(results: UserFileStorageState.() -> Map<StorageIdTypeAndDisplayName, SearchResultsOrFailure>) =
            results().mapKeys { it.key.storageId }.mapValues { (_, it) -> it.searchResults.orEmpty().map { it.name }.toSet() }
        // bold.txt is expected, so names containing the query match, not only names starting with
        // it; older.md sits two folders down in docs/inner.
        val expected = mapOf(storageId to setOf("old.txt", "older.md"), dropbox to setOf("old-song.mp3", "bold.txt"))
        // Waits for both the expected names and every storage's isSearchDone, so the filter below
        // is applied to complete results.
        device.storage { state -> state.names { unfilteredSearchResults } == expected && state.unfilteredSearchResults.values.all { it.isSearchDone } }
        // Only audio passes: the drive has no audio file, so its set is empty, and Dropbox keeps
        // old-song.mp3.
        device.send(UserRequestedFilterSearchResults(MementoSearchFilters(fileCategories = setOf(FileCategory.AUDIO))))
        assertEquals(
            mapOf(storageId to emptySet(), dropbox to setOf("old-song.mp3")),
            device.storage { it.filteredSearchResults[it.filteredSearchResults.keys.first { key -> key.storageId == dropbox }]!!.searchResults!!.size == 1 }.names { filteredSearchResults }
        )
        // A batch that arrives after the filter is shown with it.
        val driveResults = device.storage { true }.unfilteredSearchResults.entries.first { it.key.storageId == storageId }.value.searchResults!!
        // Replays a batch holding older.md; the unfiltered count rises to 5 (two per storage plus
        // this one), while the filtered sets stay the same because older.md is not audio.
        device.send(SearchSuccess("old", storageId, driveResults.filter { it.name == "older.md" }, isLocalStorage = true))
        assertEquals(
            mapOf(storageId to emptySet(), dropbox to setOf("old-song.mp3")),
            device.storage { state -> state.unfilteredSearchResults.values.sumOf { it.searchResults!!.size } == 5 }.names { filteredSearchResults }
        )
        // Only the two files whose modification time was set to 1_000_000_000_000 ms pass; the
        // others carry the time of the test's run.
        device.send(UserRequestedFilterSearchResults(MementoSearchFilters(yearRange = 2001 to 2001)))
        assertEquals(
            mapOf(storageId to setOf("old.txt"), dropbox to setOf("bold.txt")),
            device.storage { state -> state.filteredSearchResults.values.all { it.searchResults!!.size == 1 } }.names { filteredSearchResults }
        )
        // A result deep in the drive is shown in the tree, its folders opened.
        val older = device.storage { true }.unfilteredSearchResults.entries.first { it.key.storageId == storageId }.value
            .searchResults!!.first { it.name == "older.md" }.convertToMementoFileItem()
        device.send(UserRequestedShowSelectedItem(older))
        // The tree answers with a scroll request whose node is the item found.
        val shown = device.storage { it.scrollToRequest?.presentableFileItemNode?.mementoFileItem == older }.scrollToRequest!!.presentableFileItemNode!!
        // pathToRoot runs from the root down to the item; File(...).name keeps each name's last
        // path segment, so the root compares as "browsed".
        assertEquals(listOf("browsed", "docs", "inner", "older.md"), shown.pathToRoot().map { File(it.mementoFileItem.name).name })
        // dropLast(1) leaves out the file itself; every folder above it must be open.
        assertTrue(shown.pathToRoot().dropLast(1).all { it.isOpen })
        // Showing the storage again brings the root back to its five starting names.
        device.send(StorageProviderVisible(storageId))
        device.storage { it.loadedFoldersMap[storageId]!!.names() == listOf("docs", "zeta", "a.txt", "big.bin", "old.txt") }
        device.send(UserRequestedClearSearch)
        // Clearing the search empties both the unfiltered and the filtered results.
        device.storage { it.unfilteredSearchResults.isEmpty() && it.filteredSearchResults.isEmpty() }
        // Removed so that later tests adding a Dropbox account start without one.
        removeStorage(dropbox)
    }

    @Test
    fun storageInfoReportsTheDrivesSpace() = runTest {
        // storageInfo is unsigned, so the wait compares against 0u and the range below starts at
        // 1uL.
        device.send(GetStorageInfo(storageId))
        val storage = device.storage { it.individualStorageStates[storageId]!!.totalSpace > 0u }.individualStorageStates[storageId]!!
        // Free space must be at least one byte and no more than the total.
        assertTrue(storage.freeSpace in 1uL..storage.totalSpace)
    }

    @Test
    fun anItemsMetadataArrivesAndIsRemoved() = runTest {
        val file = root().children!!.first { it.mementoFileItem.name == "a.txt" }.mementoFileItem
        // The response is looked up by item; the wait skips the loading state and asserts on the
        // final one.
        device.send(UserRequestedShowItemMetadata(file))
        val response = device.storage { it.itemMetadataResponse?.isLoading == false }.itemMetadataResponse!!
        assertEquals(file, response.item)
        assertTrue(response.metadata != null)
        // RemoveItemMetadata clears the response entirely rather than leaving it empty.
        device.send(RemoveItemMetadata)
        device.storage { it.itemMetadataResponse == null }
    }

    @Test
    fun aThumbnailLinkArrivesForAnImageOfACloudAccount() = runTest {
        // The bytes are written under the Dropbox account's folder so they are listed as pic.jpg.
        File(StorageTestDevice.server.dataFolder, "dropbox/pic.jpg").writeBytes(byteArrayOf(-1, -40, -1, -32, 0, 16))
        val dropbox = addDropbox()
        // Showing the Dropbox storage loads its root, which holds pic.jpg.
        device.send(StorageProviderVisible(dropbox))
        val picture = device.storage { it.loadedFoldersMap[dropbox] != null }.loadedFoldersMap[dropbox]!!
            .children!!.first { it.mementoFileItem.name == "pic.jpg" }.mementoFileItem as MementoFile
        device.send(UserRequestedShowThumbnail(picture))
        // thumbnail holds a Result; getOrThrow rethrows a failure, so a failed load fails the test
        // with its own error.
        assertTrue(device.storage { it.thumbnail != null }.thumbnail!!.getOrThrow().isNotEmpty())
        removeStorage(dropbox)
    }

    /** Adds the user's Dropbox account (the stand-in's) and gives its storage id. */
    private suspend fun addDropbox(): String {
        // The ids from before the request let the new account's id be told apart.
        val before = device.storage { true }.availableStorageIds
        device.send(RequestOAuthTokenBecauseRemoteAccountIsAdded(SupportedStorageProviderType.DROPBOX, "browser@example.com"))
        // single fails the test unless exactly one new id appears.
        return device.storage { (it.availableStorageIds - before.toSet()).isNotEmpty() }.availableStorageIds.single { it !in before }
    }

    private suspend fun removeStorage(id: String) {
        device.send(UserRequestedRemoveStorage(id))
        // Waits until the storage id has left the state.
        device.storage { id !in it.availableStorageIds }
    }

    companion object {
        /**
         * The drive's folder, whose name "browsed" is the root name expected in the search test.
         */
        private val drive = File(TestHome.folder, "browsed")
        /**
         * Serializes the tests, which all share one device and one drive.
         */
        private val lock = Mutex()
        /**
         * Both are set once, inside runTest, under the lock.
         */
        private lateinit var device: StorageTestDevice
        private lateinit var storageId: String

        /** What would end the program: Main.kt turns an uncaught exception into the crash window. */
        private val uncaught: MutableList<Throwable> = Collections.synchronizedList(mutableListOf())

        /**
         * One registered device with one local drive: folders docs (inner with older.md, c.txt, B.txt) and zeta (an empty inbox),
         * and files of different sizes and dates, one of them hidden.
         */
        private fun runTest(block: suspend () -> Unit) = runBlocking {
            // The lock is held for the whole body, so tests never overlap.
            lock.withLock {
                // Setup runs only for the first test of the class; later tests find the device
                // already set.
                if (!::device.isInitialized) {
                    // Replaces the default handler for every thread of the test's JVM, so
                    // exceptions land in uncaught instead of ending the thread unseen.
                    Thread.setDefaultUncaughtExceptionHandler { _, error -> uncaught.add(error) }
                    drive.mkdirs()
                    File(drive, "docs/inner").mkdirs()
                    File(drive, "docs/c.txt").writeText("c")
                    File(drive, "docs/B.txt").writeText("b")
                    File(drive, "docs/inner/older.md").writeText("older")
                    File(drive, "zeta/inbox").mkdirs()
                    // old.txt gets the earliest modification time, a.txt the middle one and
                    // big.bin the latest; the sizes differ as well.
                    File(drive, "old.txt").apply { writeText("old file") }.setLastModified(1_000_000_000_000)
                    File(drive, "big.bin").apply { writeBytes(ByteArray(4096)) }.setLastModified(1_500_000_000_000)
                    File(drive, "a.txt").apply { writeText("a") }.setLastModified(1_200_000_000_000)
                    // The leading dot makes this file hidden, and it is empty.
                    File(drive, ".hidden").writeText("")
                    device = StorageTestDevice.start()
                    device.register("browser@example.com")
                    // Adds the folder as a local drive once the device is registered.
                    device.send(RequestLocalStorage(LocalDrive(drive.absolutePath)))
                    // single fails the test if more than one local storage exists.
                    val state = device.storage { storages -> storages.individualStorageStates.values.any { it.supportedStorageProvider == SupportedStorageProviderType.LOCAL } }
                    storageId = state.availableStorageIds.single { state.individualStorageStates[it]!!.supportedStorageProvider == SupportedStorageProviderType.LOCAL }
                    // Makes the storage visible, which starts the root listing that root() waits
                    // for.
                    device.send(StorageProviderVisible(storageId))
                }
                block()
            }
        }
    }
}
