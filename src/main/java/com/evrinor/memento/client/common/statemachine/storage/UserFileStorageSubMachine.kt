/*
 * Keeps the state of this device's storages and answers each storage action with a new copy of
 * that state. handleAction picks a branch by the action's type. Slow work (loading folders,
 * search, metadata, thumbnails, storage info, credential sync) is launched in the sub-machine's
 * scope, and its result comes back later as another action through superMachine.process, which a
 * later handleAction call merges into the state. prepareInitialState fills availableStorageIds and
 * individualStorageStates, which search and most branches look storages up in. tokensUnderRefresh,
 * actionsWaitingOnRefresh and searchFilters live outside the state and are shared across calls.
 */
package com.evrinor.memento.client.common.statemachine.storage

import com.evrinor.memento.common.model.files.FileItemMetadataResponse
import kotlinx.datetime.Clock
import com.evrinor.common.client.util.NetworkConnectivityUtil
import com.evrinor.common.model.AuthorizationAndRefreshToken
import com.evrinor.common.oauth.OAuth2Client
import com.evrinor.common.statemachine.Action
import com.evrinor.common.statemachine.ClearCompletedOperations
import com.evrinor.common.statemachine.Excuse
import com.evrinor.common.statemachine.OperationAction
import com.evrinor.common.statemachine.OperationStatus
import com.evrinor.common.statemachine.ResetDevice
import com.evrinor.common.statemachine.State
import com.evrinor.common.statemachine.StateExtractorDelegateProvider
import com.evrinor.common.statemachine.StateMachine
import com.evrinor.common.statemachine.SubMachine
import com.evrinor.common.statemachine.SuperState
import com.evrinor.identity.client.common.statemachine.NewDeviceReadyToSync
import com.evrinor.memento.client.common.component.sync.StoredSyncManager
import com.evrinor.memento.client.common.statemachine.memento_user.SyncComplete
import com.evrinor.memento.common.components.FileViewType
import com.evrinor.memento.common.components.IndividualStorageState
import com.evrinor.memento.common.components.LocalStorageController
import com.evrinor.memento.common.components.LocalStorageProvider
import com.evrinor.memento.common.components.RemoteStorageProvider
import com.evrinor.memento.common.components.toSupportedStorageProviderEnum
import com.evrinor.memento.common.localization.MementoStrings
import com.evrinor.memento.common.usecase.remote_storage.ManageRemoteStorageCredentialsUseCase
import kotlin.reflect.KClass
import kotlinx.coroutines.CompletableDeferred
import kotlinx.serialization.modules.SerializersModule
import kotlinx.serialization.modules.polymorphic
import kotlinx.serialization.modules.subclass
import org.kodein.di.DI
import org.kodein.di.bind
import org.kodein.di.instance
import org.kodein.di.singleton

/**
 * The storages of this device (local drives and cloud accounts) and everything done with them.
 * Storage-management actions go to handleManageStorageAction and handleAddingRemoteStorage;
 * browsing and search are handled here; transfers go to handleTransferValidationAction and
 * handleFileTransferAction (their pause, resume and cancel, results and the metered connection to
 * handleTransferOperationAction and handleTransferResult), deletion, renaming and folder creation
 * to handleFileItemAction.
 */
class UserFileStorageSubMachine(
    superMachine: StateMachine,
    val remoteStorageProvider: RemoteStorageProvider,
    val localStorageProvider: LocalStorageProvider,
    val oAuth2Client: OAuth2Client,
    val manageRemoteStorageCredentialsUseCaseClient: ManageRemoteStorageCredentialsUseCase.ManageRemoteStorageCredentialsUseCaseClient,
    val storedSyncManager: StoredSyncManager,
) : SubMachine<UserFileStorageState>(UserFileStorageState(), superMachine) {

    /**
     * Lets any code holding a SuperState read this sub-machine's state, which the SuperState
     * stores under the simple name of UserFileStorageState.
     */
    companion object {
        /**
         * The delegate is built from that key and getUserFileStorageState, so reading the property
         * throws when the SuperState holds no UserFileStorageState under the key.
         */
        val SuperState.userFileStorageState by StateExtractorDelegateProvider(
            UserFileStorageState::class.simpleName ?: throw RuntimeException("Anonymous class"),
            ::getUserFileStorageState
        )

        // The JVM name differs from the getter of userFileStorageState, which has the same signature.
        @JvmName("userFileStorageStateOf")
        fun getUserFileStorageState(superState: SuperState): UserFileStorageState =
            superState.submachineStates[UserFileStorageState::class.simpleName!!] as? UserFileStorageState
                ?: throw RuntimeException("UserFileStorageState state not found in super state.")
    }

    /** Tokens whose refresh is running; a second request for one of them only queues its action. */
    val tokensUnderRefresh: MutableSet<AuthorizationAndRefreshToken> = mutableSetOf()

    /** Per storage id, the actions to run again once its token is refreshed. */
    val actionsWaitingOnRefresh: MutableMap<String, List<StorageAction>> = mutableMapOf()

    /** The filters the search results are shown with, results that arrive later included. */
    private var searchFilters = MementoSearchFilters()

    /**
     * The types of action this sub-machine listens for. Besides StorageAction and OperationAction,
     * the sync, reset and clear-operations types listed here each have their own branch in
     * handleAction.
     */
    override val listeningForActionTypes: List<KClass<*>> = listOf(
        StorageAction::class,
        OperationAction::class,
        StorageSyncRequested::class,
        NewDeviceReadyToSync::class,
        SyncComplete::class,
        ResetDevice::class,
        ClearCompletedOperations::class,
    )

    /**
     * Registers UserFileStorageState as a polymorphic subclass of State, so the state can be
     * serialized and read back where it is held only as a State.
     */
    override fun provideStateSerializersModule(): SerializersModule {
        return SerializersModule {
            polymorphic(State::class) {
                subclass(UserFileStorageState::class, UserFileStorageState.serializer())
            }
        }
    }

    /**
     * Lists the storages both providers already hold, and starts listening for the metered state
     * of the network.
     */
    override fun prepareInitialState(suppliedInitialState: UserFileStorageState): UserFileStorageState {
        // Each change of the metered state becomes a ConnectionIsMetered or ConnectionIsNotMetered
        // action, processed from the sub-machine's scope. handleAction passes both to
        // handleTransferResult.
        NetworkConnectivityUtil.addNetworkMeteredStateChangedListener { isMetered ->
            launchInSubMachineScope {
                superMachine.process(if (isMetered) ConnectionIsMetered else ConnectionIsNotMetered)
            }
        }
        // Local ids for which the provider gives no state (null) are dropped by mapNotNull.
        val localStates = localStorageProvider.listStorageIds().mapNotNull { localStorageProvider.getStorageState(it) }
        val remoteStates = remoteStorageProvider.getAllControllers().map { controller ->
            val record = remoteStorageProvider.getCurrentRecordForStorageController(controller.storageId)
            // A remote storage takes its display name from the controller's current record. Its
            // free and total space start at 0 until a GettingStorageInfoSuccess fills them in.
            IndividualStorageState(
                controller.storageId,
                record.remoteStorageMementoName,
                controller.toSupportedStorageProviderEnum(),
                0u,
                0u
            )
        }
        // The map is keyed by storage id. associateBy keeps the last element for a key, so if a
        // local and a remote storage shared an id, the remote one would win.
        val states = (localStates + remoteStates).associateBy { it.storageId }
        // Only the storage list and the per-storage states are replaced; every other field of the
        // supplied state is kept.
        return suppliedInitialState.copy(
            availableStorageIds = states.keys.toList(),
            individualStorageStates = states
        )
    }

    /** One excuse per running transfer, each done when its job ends. */
    override fun askToDestroy(currentState: SuperState): List<Excuse> {
        val state = getUserFileStorageState(currentState)
        // Each running transfer job yields one excuse. invokeOnCompletion fires however the job
        // ends (normally, failed or cancelled), and it fires at once if the job is already done.
        return state.runningTransferJobs.map { (operationId, jobAndInformation) ->
            val completed = CompletableDeferred<Unit>()
            jobAndInformation.job.invokeOnCompletion { completed.complete(Unit) }
            // The excuse is labelled with the running operation's description, or with the bare
            // operation id when runningOperationsMap no longer holds it.
            Excuse(state.operations.runningOperationsMap[operationId]?.description() ?: "$operationId", completed)
        }
    }

    /**
     * Returns the sub-state after one action. Branches that need I/O launch a coroutine and return
     * at once, sometimes with a loading mark set, and the coroutine later sends a result action.
     * Any action type not matched leaves the state unchanged.
     */
    override suspend fun handleAction(
        superstate: SuperState,
        substate: UserFileStorageState,
        action: Action
    ): UserFileStorageState {
        // The casts to FileStorageAction and HasStorageId below hold only while every type listed
        // in those branches implements them; a type that does not would throw ClassCastException.
        return when (action) {
            is ManageStorageAction -> handleManageStorageAction(superstate, substate, action)
            is AddStorageAction -> handleAddingRemoteStorage(superstate, substate, action)
            is FileTransferValidationAction -> handleTransferValidationAction(superstate, substate, action)
            is FileTransferAction -> handleFileTransferAction(superstate, substate, action)
            is OperationAction -> handleTransferOperationAction(substate, action)
            is TransferProgressUpdate, is AddUploadSnapshotToOperation, is AddUploadFolderSnapshotToOperation, is CopyPaused,
            is MovePaused, is CopySuccess, is MoveSuccess, is CopyFailure, is MoveFailure, is UserRequestedCancelTransfer,
            is ConnectionIsMetered, is ConnectionIsNotMetered -> handleTransferResult(substate, action as FileStorageAction)
            is UserRequestedFileDeletion, is DeletionSuccess, is DeletionFailure, is UserRequestedRename, is RenameSuccess,
            is UserRequestedFolderCreation, is CreateFolderSuccess, is CreateFolderFailure, is RenameOrCreateFolderFailure,
            is UserSawRenameProblems -> handleFileItemAction(substate, action as FileStorageAction)
            is StorageSyncRequested, is NewDeviceReadyToSync -> syncRemoteStorageCredentials(substate)
            is SyncComplete -> {
                // Only the credential sync started here runs in this state's operations.
                if (action.remoteStorageCredentials && substate.operations.runningOperationsMap.containsKey(action.operationId)) {
                    // The credential sync operation is completed with SUCCESS. A SyncComplete from
                    // any other sync, or for an id no longer running, leaves the state as it is.
                    substate.copy(
                        operations = substate.operations.completeOperation(
                            action.operationId,
                            OperationStatus.SUCCESS,
                            MementoStrings.mementoUserStorageSubMachineStrings.success
                        )
                    )
                } else {
                    substate
                }
            }
            is ResetDevice -> {
                // Both providers are reset, and the token-refresh bookkeeping is emptied so no
                // queued action runs again afterwards. The default state drops operations, loaded
                // trees, search results and the storage list.
                remoteStorageProvider.reset()
                localStorageProvider.reset()
                tokensUnderRefresh.clear()
                actionsWaitingOnRefresh.clear()
                UserFileStorageState()
            }
            is ClearCompletedOperations -> substate.copy(
                operations = substate.operations.copy(
                    completedOperationsMap = emptyMap(),
                    adHocNotifications = emptyMap()
                )
            )
            is StorageProviderVisible -> {
                // The root loads in the background; the state is returned unchanged, and
                // RefreshRootSuccess later puts the sorted root into the state.
                launchInSubMachineScope { loadRoot(action.storageId, substate) }
                substate
            }
            is RefreshRootSuccess -> substate.copy(
                loadedFoldersMap = substate.loadedFoldersMap + (action.storageId to action.root),
                // The tree of the file action dialogs starts at the same root.
                loadedFoldersActionMap = if (action.storageId in substate.loadedFoldersActionMap) substate.loadedFoldersActionMap
                else substate.loadedFoldersActionMap + (action.storageId to action.root)
            )
            is UserOpenedFolder -> {
                // handleFolderOpened loads the folder in the background. Its
                // UserOpenedFolderSuccess map replaces the trees of the storage ids it names.
                launchInSubMachineScope { handleFolderOpened(action, substate) }
                substate
            }
            is UserOpenedFolderSuccess -> substate.copy(loadedFoldersMap = substate.loadedFoldersMap + action.updatedLoadedFoldersMaps)
            is UserClosedFolder -> {
                val storageId = action.folder.mementoFileItem.storageControllerId
                // The closed node is replaced by a copy without its children, so the tree keeps
                // only the folder itself.
                val tree = substate.loadedFoldersMap[storageId]?.updateNode(action.folder) { copyFolderNodeWithoutChildren(it) }
                // A storage with no loaded tree yet keeps the state as it is.
                if (tree == null) substate else substate.copy(loadedFoldersMap = substate.loadedFoldersMap + (storageId to tree))
            }
            is UserRefreshedSingleStorage -> {
                // Only the local provider is asked here, so for a remote storage the controller
                // passed to StorageActionBody is null. The tree is reloaded only when the storage
                // already has a root.
                val controller = localStorageProvider.getStorageController(action.storageId)
                substate.loadedFoldersMap[action.storageId]?.let { root ->
                    launchInSubMachineScope { StorageActionBody(action, action.storageId, substate, root, controller)(this@UserFileStorageSubMachine, this) }
                }
                // The folder the list view shows is loaded again too.
                substate.loadedFoldersMapForListView[action.storageId]?.let { folder ->
                    launchInSubMachineScope { refreshSingleStorage(action, action.storageId, substate, folder) }
                }
                substate
            }
            is RefreshFolderSuccess -> substate.copy(loadedFoldersMapForListView = substate.loadedFoldersMapForListView + (action.storageId to action.folder))
            is UserSelectedFolderForListView -> {
                // handleFolderAction loads the chosen folder in the background. Its result arrives
                // later as an action merged into loadedFoldersMapForListView.
                launchInSubMachineScope { handleFolderAction(action, substate, action.storageId) }
                substate
            }
            is UserOpenedFolderListSuccess -> substate.copy(loadedFoldersMapForListView = substate.loadedFoldersMapForListView + action.folderMap)
            is UserSelectedBackForListView -> {
                // Back shows the parent of the folder the list view shows; the root has none.
                val parent = substate.loadedFoldersMapForListView[action.storageId]?.parent ?: return substate
                // Back is handled as a selection of the parent folder, so it follows the same path
                // as UserSelectedFolderForListView.
                launchInSubMachineScope { handleFolderAction(UserSelectedFolderForListView(parent), substate, action.storageId) }
                substate
            }
            is UserOpenedActionFolder -> {
                // The list view reports each folder it opens too: the picker's tree takes it only
                // where that tree holds the folder.
                if (substate.loadedFoldersActionMap[action.storageId]?.findNode(action.folder) != null) {
                    // openFolder loads the folder for the picker's tree;
                    // UserOpenedActionFolderSuccess later replaces that storage's entry in
                    // loadedFoldersActionMap.
                    launchInSubMachineScope { openFolder(action, substate) }
                }
                substate
            }
            is UserOpenedActionFolderSuccess -> substate.copy(loadedFoldersActionMap = substate.loadedFoldersActionMap + action.updatedLoadedFoldersMaps)
            is UserClosedActionFolder -> {
                val storageId = action.folder.mementoFileItem.storageControllerId
                // In the picker's tree the closed node goes through closeFileItemNode and is then
                // marked closed with isOpen = false.
                val tree = substate.loadedFoldersActionMap[storageId]?.updateNode(action.folder) { closeFileItemNode(it).copy(isOpen = false) }
                if (tree == null) substate else substate.copy(loadedFoldersActionMap = substate.loadedFoldersActionMap + (storageId to tree))
            }
            is UserSelectedFileViewType -> {
                // A view type for a storage with no known state is ignored.
                val storageState = substate.individualStorageStates[action.storageId] ?: return substate
                val newSubstate = substate.copy(
                    individualStorageStates = substate.individualStorageStates + (action.storageId to storageState.copy(fileViewType = action.viewType))
                )
                // The tree view has nothing to show when no item is selected.
                if (action.viewType != FileViewType.TREE || action.selectedItem != null) {
                    // The new state, with the new view type, is what showSelectedFileItem gets.
                    // For example, switching to LIST with no selected item still launches it with
                    // a null item, but switching to TREE with no item does not.
                    launchInSubMachineScope { showSelectedFileItem(action, action.selectedItem, newSubstate) }
                }
                newSubstate
            }
            is UserRequestedShowSelectedItem -> {
                val item = action.searchResultToShow
                val storageState = substate.individualStorageStates[item.storageControllerId] ?: return substate
                // A result is shown only for a storage with a known state and a loaded root;
                // otherwise nothing happens and no navigation flag is set.
                val root = substate.loadedFoldersMap[item.storageControllerId] ?: return substate
                // The current epoch milliseconds become the request id, which the launched work
                // carries through to the ConsumableScrollRequest set by ShowResultReady.
                val requestId = Clock.System.now().toEpochMilliseconds().toULong()
                launchInSubMachineScope {
                    // A local search result comes without its parents: its drive gives the folders
                    // above it, of which those from the storage's root down are in the tree.
                    val path = (item.storageController as? LocalStorageController)?.getFileItemParents(item) ?: item.mementoPathFromParentFolder()
                    // For example, a path of [A, root, B, C] becomes [root, B, C]. If the root is
                    // not in the path, dropWhile leaves nothing and the whole path is kept.
                    val pathFromRoot = path.dropWhile { it != root.mementoFileItem }.ifEmpty { path }
                    showSelectedFileInStorage(substate, item.storageControllerId, pathFromRoot, action, requestId, storageState, item)
                }
                // The flag stays set until ShowResultReady or a cancel. A ShowResultReady that
                // arrives after a cancel finds the flag false and changes nothing.
                substate.copy(isNavigatingToSearchResult = true)
            }
            is ShowResultReady -> if (!substate.isNavigatingToSearchResult) substate else substate.copy(
                loadedFoldersMap = substate.loadedFoldersMap + (action.storageId to action.updatedLoadedFolders),
                scrollToRequest = ConsumableScrollRequest(action.requestId, action.storageId, action.itemToShow),
                isNavigatingToSearchResult = false
            )
            is UserCanceledNavigateToSearchResult -> substate.copy(isNavigatingToSearchResult = false)
            is UpdateTreeView -> substate.copy(loadedFoldersMap = substate.loadedFoldersMap + (action.storageId to action.node))
            is UserRequestedSearch -> {
                // Every storage, or those the filters name, is searched in the caller's scope, so
                // cancelling it stops the search.
                val searched = substate.availableStorageIds.filter {
                    // Empty selectedStorageIds means every available storage. For example, with
                    // storages [a, b, c] and {b} selected, only b is searched.
                    action.filters.selectedStorageIds.isEmpty() || it in action.filters.selectedStorageIds
                }.mapNotNull { storageId ->
                    val controller = localStorageProvider.getStorageController(storageId)
                        ?: remoteStorageProvider.getStorageController(storageId)
                        ?: return@mapNotNull null
                    // A storage that neither provider has a controller for is left out of the
                    // results. Each search runs with the caller's coroutine context.
                    launchInSubMachineScope(action.coroutineScope.coroutineContext) { handleFileStorageSearch(action, controller) }
                    // Each searched storage starts with an empty SearchResultsOrFailure, keyed by
                    // searchKey.
                    searchKey(substate, storageId) to SearchResultsOrFailure()
                }.toMap()
                // The filters are kept outside the state, so results that arrive later through
                // SearchSuccess are filtered with them too.
                searchFilters = action.filters
                // Both maps start equal because no results have arrived yet.
                substate.copy(unfilteredSearchResults = searched, filteredSearchResults = searched)
            }
            is SearchSuccess -> updateSearchResults(substate, action.storageId) {
                // Results are appended to those already in. Once a storage reports that its search
                // is done, that flag stays true.
                it.copy(searchResults = it.searchResults.orEmpty() + action.results, isSearchDone = it.isSearchDone || action.isSearchDone)
            }
            is SearchFailure -> updateSearchResults(substate, action.storageId) {
                // A failure marks the storage's search as done and keeps any results that arrived
                // before it, with the reason alongside.
                it.copy(isSearchDone = true, failureReason = action.failureReason)
            }
            is UserRequestedFilterSearchResults -> {
                searchFilters = action.filters
                // The new filters are applied to everything found so far; later results pass
                // through them in updateSearchResults.
                substate.copy(filteredSearchResults = filtered(substate.unfilteredSearchResults))
            }
            is UserRequestedClearSearchFilters -> {
                searchFilters = MementoSearchFilters()
                // With the filters cleared, the filtered view shows every result.
                substate.copy(filteredSearchResults = substate.unfilteredSearchResults)
            }
            is UserRequestedClearSearch -> substate.copy(unfilteredSearchResults = emptyMap(), filteredSearchResults = emptyMap())
            is GetStorageInfo -> {
                // The operation is registered before the launch, so its id can be completed when
                // GettingStorageInfoSuccess arrives.
                val (operations, operationId) = substate.operations.addOperation(GettingStorageInfoOperation())
                // The local provider is asked first, then the remote one. The controller may be
                // null when neither knows the id, and it is passed on as is.
                val controller = localStorageProvider.getStorageController(action.storageId)
                    ?: remoteStorageProvider.getStorageController(action.storageId)
                launchInSubMachineScope { handleStorageInfoAction(action, operationId, controller) }
                substate.copy(operations = operations)
            }
            is GettingStorageInfoSuccess -> {
                val storageState = substate.individualStorageStates[action.storageId]
                // If the storage has gone from individualStorageStates, its space is not stored,
                // but the operation is still completed as a success.
                substate.copy(
                    individualStorageStates = if (storageState == null) substate.individualStorageStates
                    else substate.individualStorageStates + (action.storageId to storageState.copy(
                        freeSpace = action.storageInfo.freeSize,
                        totalSpace = action.storageInfo.totalSize
                    )),
                    operations = substate.operations.completeOperation(
                        action.operationId,
                        OperationStatus.SUCCESS,
                        MementoStrings.mementoUserStorageSubMachineStrings.success
                    )
                )
            }
            is UserRequestedShowItemMetadata -> {
                // An item whose storage no provider knows is ignored, and no loading state is
                // shown.
                val controller = localStorageProvider.getStorageController(action.item.storageControllerId)
                    ?: remoteStorageProvider.getStorageController(action.item.storageControllerId)
                    ?: return substate
                launchInSubMachineScope { requestItemMetadata(action, action.item, controller) }
                // The item shows as loading until GetItemMetadataSuccess or GetItemMetadataFailure
                // replaces the response. A failure keeps the item but gives no metadata.
                substate.copy(itemMetadataResponse = FileItemMetadataResponse(action.item, isLoading = true))
            }
            is GetItemMetadataSuccess -> substate.copy(itemMetadataResponse = FileItemMetadataResponse(action.fileItem, action.metadata, isLoading = false))
            is GetItemMetadataFailure -> substate.copy(itemMetadataResponse = FileItemMetadataResponse(action.item, isLoading = false))
            is RemoveItemMetadata -> substate.copy(itemMetadataResponse = null)
            is UserRequestedShowThumbnail -> {
                val storageId = action.file.storageControllerId
                // Unlike the other lookups, the remote provider is asked before the local one
                // here.
                val controller = remoteStorageProvider.getStorageController(storageId) ?: localStorageProvider.getStorageController(storageId)
                launchInSubMachineScope { handleThumbnailRequest(action, storageId, controller, action.file) }
                // The previous thumbnail is cleared until GetThumbnailUrlSuccess or
                // GetThumbnailUrlFailure sets a Result. A failure's message is wrapped in a
                // RuntimeException.
                substate.copy(thumbnail = null)
            }
            is GetThumbnailUrlSuccess -> substate.copy(thumbnail = Result.success(action.url))
            is GetThumbnailUrlFailure -> substate.copy(thumbnail = Result.failure(RuntimeException(action.message)))
            is RemoveThumbnails -> substate.copy(thumbnail = null)
            is UserSelectedFileSortType -> {
                val storageState = substate.individualStorageStates[action.storageId] ?: return substate
                // Sort order and the hidden-items setting are stored together for the storage.
                val newSubstate = substate.copy(
                    individualStorageStates = substate.individualStorageStates + (action.storageId to storageState.copy(
                        sortBy = action.sortType,
                        showHiddenFiles = action.showHiddenItems
                    ))
                )
                // The reload gets the new substate, so the folder children are sorted with the
                // settings just stored.
                reloadWithSettings(action.storageId, newSubstate)
                newSubstate
            }
            is UserRequestedShowHiddenFiles, is UserRequestedHideHiddenFiles -> {
                // Both action types carry their storage id through HasStorageId.
                val storageId = (action as HasStorageId).storageId
                val storageState = substate.individualStorageStates[storageId] ?: return substate
                // Showing hidden files sets the flag to true and hiding sets it to false; the
                // views are then reloaded with it.
                val newSubstate = substate.copy(
                    individualStorageStates = substate.individualStorageStates + (storageId to storageState.copy(showHiddenFiles = action is UserRequestedShowHiddenFiles))
                )
                reloadWithSettings(storageId, newSubstate)
                newSubstate
            }
            else -> substate
        }
    }

    /**
     * A search result key pairs the storage id with its provider type and display name.
     */
    private fun searchKey(substate: UserFileStorageState, storageId: String): StorageIdTypeAndDisplayName {
        // getValue throws NoSuchElementException when the storage has no entry in
        // individualStorageStates.
        val storageState = substate.individualStorageStates.getValue(storageId)
        return StorageIdTypeAndDisplayName(storageId, storageState.supportedStorageProvider, storageState.storageMementoName)
    }

    /**
     * Adds what a search brought for one storage to the results, shown with the search filters; a
     * storage no longer in them (the search was cleared or replaced) is left out.
     */
    private fun updateSearchResults(
        substate: UserFileStorageState,
        storageId: String,
        update: (SearchResultsOrFailure) -> SearchResultsOrFailure
    ): UserFileStorageState {
        // The key is found by storage id, so a result for a storage not in the current search is
        // dropped. This happens after the search is cleared or replaced, or for a storage that was
        // never searched.
        val key = substate.unfilteredSearchResults.keys.firstOrNull { it.storageId == storageId } ?: return substate
        // The update is applied to the unfiltered results, and the filtered view is rebuilt from
        // all of them with the current filters.
        val unfiltered = substate.unfilteredSearchResults + (key to update(substate.unfilteredSearchResults.getValue(key)))
        return substate.copy(unfilteredSearchResults = unfiltered, filteredSearchResults = filtered(unfiltered))
    }

    /** The results of the storages the search filters name, each with the items they let through. */
    private fun filtered(results: Map<StorageIdTypeAndDisplayName, SearchResultsOrFailure>) = results.filterKeys {
        // Empty selectedStorageIds keeps every storage, the same rule the search itself uses.
        searchFilters.selectedStorageIds.isEmpty() || it.storageId in searchFilters.selectedStorageIds
    }.mapValues { (_, storageResults) ->
        storageResults.copy(searchResults = storageResults.searchResults?.let {
            // Only the items are filtered, by file category and year range. A storage with no
            // results yet stays null, and its done flag and failure reason are kept.
            SearchUtil.filterResultList(it, searchFilters.fileCategories, searchFilters.yearRange)
        })
    }

    /** Loads the storage's root folder with its children sorted as the storage's settings say. */
    private suspend fun loadRoot(storageId: String, substate: UserFileStorageState) {
        // A storage that neither provider knows is not loaded, and no action follows.
        val controller = localStorageProvider.getStorageController(storageId)
            ?: remoteStorageProvider.getStorageController(storageId)
            ?: return
        // The load runs through handleTokenExceptions with StorageProviderVisible for this storage
        // as the action that stands for it. On success, RefreshRootSuccess carries the root to the
        // state.
        handleTokenExceptions(
            StorageProviderVisible(storageId),
            onSuccess = { root: PresentableFileItemNode -> superMachine.process(RefreshRootSuccess(storageId, root)) },
            operation = {
                val root = PresentableFileItemNode(null, controller.getPersonalRootFolder(), Clock.System.now(), isLoading = false, isOpen = false)
                SortedFolderChildren(substate, storageId, root)()
            }
        )
    }

    /** Loads the root and the folder the list view shows again, as the storage's settings now say. */
    private fun reloadWithSettings(storageId: String, substate: UserFileStorageState) {
        // The two loads are launched independently, with no order between them.
        launchInSubMachineScope { loadRoot(storageId, substate) }
        // The list view is reloaded only when it has already shown a folder of this storage.
        substate.loadedFoldersMapForListView[storageId]?.let { folder ->
            launchInSubMachineScope { refreshSingleStorage(UserRefreshedSingleStorage(storageId), storageId, substate, folder) }
        }
    }

    /**
     * Compares the hash of the records on the memento server with the one of this device and, when
     * they differ, reports the added, renamed and removed records as a StorageSyncChange. It always
     * ends with SyncComplete, which a new device waits for to finish its onboarding.
     */
    private suspend fun syncRemoteStorageCredentials(substate: UserFileStorageState): UserFileStorageState {
        // The operation is returned in the state at once. The sync itself runs inside
        // launchUseCaseAndHandleExceptions, which reports a failure through its handler.
        val (operations, operationId) = substate.operations.addOperation(SyncingProvidersOperation())
        launchUseCaseAndHandleExceptions(operationId, failureHandlerBlock = {
            launchInSubMachineScope { superMachine.process(SyncComplete(operationId, remoteStorageCredentials = true)) }
        }) {
            val serverHash = manageRemoteStorageCredentialsUseCaseClient.getCurrentRemoteStorageRecordsHash().hash
            // When the two hashes are equal, no records are fetched and only SyncComplete follows.
            if (serverHash != remoteStorageProvider.getCurrentRecordsHash()) {
                val records = manageRemoteStorageCredentialsUseCaseClient.retrieveRemoteStorageProviders()
                val known = remoteStorageProvider.getAllControllers().associate {
                    it.storageId to remoteStorageProvider.getCurrentRecordForStorageController(it.storageId)
                }
                // Updated records are the ids known here whose name changed on the server. For
                // example, with known {a: "Home"} and server {a: "Work", b: "New"}, a is updated,
                // b is added and nothing is removed.
                val updated = records.filter { (id, record) ->
                    known[id]?.let { it.remoteStorageMementoName != record.remoteStorageMementoName } ?: false
                }
                // Removed records are the ids known here that the server no longer lists.
                val removed = known - records.keys
                updated.forEach { (id, record) -> remoteStorageProvider.updateStorageControllerName(id, record.remoteStorageMementoName) }
                removed.keys.forEach { remoteStorageProvider.removeAccount(it) }
                // The server hash is stored only after the renames and removals are done, so an
                // exception before this keeps the old hash and the next sync compares again.
                remoteStorageProvider.updateCurrentRecordsHash(serverHash)
                // Added records (server ids not known here) are only reported in
                // StorageSyncChange; no controller is created for them in this method.
                superMachine.process(StorageSyncChange(records - known.keys, updated, removed))
            }
            superMachine.process(SyncComplete(operationId, remoteStorageCredentials = true))
        }
        return substate.copy(operations = operations)
    }
}

/**
 * Kodein creates one sub-machine per container, lazily on first request. Each instance() is
 * resolved by the type of the constructor parameter in its place.
 */
fun DI.MainBuilder.remoteStorageSubmachineDI() {
    bind<UserFileStorageSubMachine> {
        singleton {
            UserFileStorageSubMachine(instance(), instance(), instance(), instance(), instance(), instance())
        }
    }
}
