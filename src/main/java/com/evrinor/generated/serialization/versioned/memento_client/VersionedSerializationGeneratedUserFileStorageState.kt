/*
 * Holds a serializable copy of UserFileStorageState with the same twenty-four fields, so that the
 * state can be written and read with kotlinx.serialization. fromOriginal copies every field from a
 * live state into this class, and toOriginal passes them all back to build a UserFileStorageState
 * again. Fields marked @Transient are skipped on encoding, so after a decode they hold their
 * declared defaults rather than their saved values. Only the nine non-transient fields survive
 * that trip: the storage ids and individual states, the three folder maps, the synced changes, the
 * two problem maps and operations.
 */
package com.evrinor.generated.serialization.versioned.memento_client

import com.evrinor.common.client.util.NetworkConnectivityUtil
import com.evrinor.common.statemachine.SubMachineOperationTracking
import com.evrinor.memento.client.common.statemachine.storage.ConsumableScrollRequest
import com.evrinor.memento.client.common.statemachine.storage.JobAndInformation
import com.evrinor.memento.client.common.statemachine.storage.MeteredPermissionRequest
import com.evrinor.memento.client.common.statemachine.storage.PresentableFileItemNode
import com.evrinor.memento.client.common.statemachine.storage.RemoteStorageOperationType
import com.evrinor.memento.client.common.statemachine.storage.RequestFileTransferValidation
import com.evrinor.memento.client.common.statemachine.storage.SearchResultsOrFailure
import com.evrinor.memento.client.common.statemachine.storage.StorageIdTypeAndDisplayName
import com.evrinor.memento.client.common.statemachine.storage.SyncedChange
import com.evrinor.memento.client.common.statemachine.storage.TransferProblemsAndSolutions
import com.evrinor.memento.client.common.statemachine.storage.UserFileStorageState
import com.evrinor.memento.common.components.IndividualStorageState
import com.evrinor.memento.common.components.file_validation.FileOperationProblem
import com.evrinor.memento.common.components.file_validation.UIFileActionProblem
import com.evrinor.memento.common.localization.MementoStrings
import com.evrinor.memento.common.model.files.FileItemMetadataResponse
import com.evrinor.utils.versioning.DataClassClone
import com.evrinor.utils.versioning.DataClassCloneCreator
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

@Serializable
data class VersionedSerializationGeneratedUserFileStorageState(
    
    val availableStorageIds: List<String> = emptyList(),
    
    val individualStorageStates : Map<String, IndividualStorageState> = emptyMap(),
    /**
     * This represents the whole [FileItemNode] tree view of fully loaded (with children) folders.
     */
    val loadedFoldersMap : Map<String, PresentableFileItemNode> = emptyMap(),
    val loadedFoldersActionMap : Map<String, PresentableFileItemNode> = emptyMap(),
    /**
     * This represents the presentation on list view.
     */
    val loadedFoldersMapForListView : Map<String, PresentableFileItemNode> = emptyMap(),
    
    val syncedChangesToReview: List<SyncedChange> = emptyList(),
    val sourceProblemMap: Map<UInt, List<UIFileActionProblem>> = emptyMap(),
    val transferProblemMap: Map<UInt, TransferProblemsAndSolutions> = emptyMap(),
    
    @Transient
    val filteredSearchResults: Map<StorageIdTypeAndDisplayName, SearchResultsOrFailure> = emptyMap(),
    @Transient
    val unfilteredSearchResults: Map<StorageIdTypeAndDisplayName, SearchResultsOrFailure> = emptyMap(),
    
    @Transient
    val renameOrCreateFolderProblemMap: Map<UInt, List<FileOperationProblem>> = emptyMap(),
    
    @Transient
    val thumbnail : Result<String>? = null,
    @Transient
    val itemMetadataResponse : FileItemMetadataResponse? = null,
    
    @Transient
    val scrollToRequest: ConsumableScrollRequest? = null,
    @Transient
    val isNavigatingToSearchResult: Boolean = false,
    
    @Transient
    val meteredPermissionRequest: MeteredPermissionRequest? = null,
    @Transient
    val validationRequestWaitingForPermission: RequestFileTransferValidation? = null,
    @Transient
    val requestsWaitingForNonMeteredConnection: List<RequestFileTransferValidation> = emptyList(),
    @Transient
    val isNetworkMeteredAndId: Int? = NetworkConnectivityUtil.isMetered(), 
    @Transient
    val isTransferBlocked: Boolean? = false,
    
    @Transient
    val runningTransferJobs : Map<UInt, JobAndInformation> = emptyMap(),
    
    @Transient
    val transfersAlwaysDeniedForMetered: Set<UInt> = emptySet(),
    @Transient
    val transfersAlwaysPermittedForMetered: Set<UInt> = emptySet(),
    
    val operations: SubMachineOperationTracking<RemoteStorageOperationType> = SubMachineOperationTracking(MementoStrings.mementoUserStorageSubMachineStrings.operationsLabel)
) : DataClassClone<UserFileStorageState> {
    // Arguments are passed by position, so their order must match the UserFileStorageState
    // constructor exactly. Adding, removing or reordering a field means changing this call, the
    // constructor above and fromOriginal in step. A swap between two fields of the same type, such
    // as the two search-result maps or the two metered-transfer sets, would still compile but
    // would exchange their contents.
    override fun toOriginal(): UserFileStorageState {
        return UserFileStorageState(availableStorageIds, individualStorageStates, loadedFoldersMap, loadedFoldersActionMap, loadedFoldersMapForListView, syncedChangesToReview, sourceProblemMap, transferProblemMap, filteredSearchResults, unfilteredSearchResults, renameOrCreateFolderProblemMap, thumbnail, itemMetadataResponse, scrollToRequest, isNavigatingToSearchResult, meteredPermissionRequest, validationRequestWaitingForPermission, requestsWaitingForNonMeteredConnection, isNetworkMeteredAndId, isTransferBlocked, runningTransferJobs, transfersAlwaysDeniedForMetered, transfersAlwaysPermittedForMetered, operations)
    }
    
    // Implementing DataClassCloneCreator on the companion lets callers turn a UserFileStorageState
    // into this type through the class itself, without an existing instance.
    companion object: DataClassCloneCreator<UserFileStorageState> {
        override fun fromOriginal(original: UserFileStorageState): VersionedSerializationGeneratedUserFileStorageState {
            // All fields are copied here, transient ones too, so an in-memory fromOriginal then
            // toOriginal keeps every value; only encoding drops the transient ones. The maps,
            // lists and other objects are handed over as references, not copied, so both states
            // share them until one is replaced.
            return VersionedSerializationGeneratedUserFileStorageState(
            original.availableStorageIds,
            original.individualStorageStates,
            original.loadedFoldersMap,
            original.loadedFoldersActionMap,
            original.loadedFoldersMapForListView,
            original.syncedChangesToReview,
            original.sourceProblemMap,
            original.transferProblemMap,
            original.filteredSearchResults,
            original.unfilteredSearchResults,
            original.renameOrCreateFolderProblemMap,
            original.thumbnail,
            original.itemMetadataResponse,
            original.scrollToRequest,
            original.isNavigatingToSearchResult,
            original.meteredPermissionRequest,
            original.validationRequestWaitingForPermission,
            original.requestsWaitingForNonMeteredConnection,
            original.isNetworkMeteredAndId,
            original.isTransferBlocked,
            original.runningTransferJobs,
            original.transfersAlwaysDeniedForMetered,
            original.transfersAlwaysPermittedForMetered,
            original.operations,
            )
        }
    }
}
