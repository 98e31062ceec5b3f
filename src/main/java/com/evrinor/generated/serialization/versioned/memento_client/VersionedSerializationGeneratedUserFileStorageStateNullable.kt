/*
 * Mirrors every property of UserFileStorageState in a kotlinx.serialization class so the state can
 * be written out and read back. The companion's fromOriginal turns a possibly null state into this
 * class property by property, and toOriginal rebuilds the state the same way. Only nine of the
 * twenty-four properties reach the encoded form: the eight non-transient lists and maps, plus
 * operations, which goes through its own serializer. The fifteen transient properties are skipped
 * on encoding and take their declared defaults on decoding, so search results, pending requests,
 * running jobs and metered-network choices come back reset.
 */
package com.evrinor.generated.serialization.versioned.memento_client

import com.evrinor.memento.client.common.statemachine.storage.UserFileStorageState

/**
 * On decoding, a property absent from the input falls back to its default, so input lacking
 * syncedChangesToReview still yields an empty list. Transient properties need defaults because the
 * decoder never supplies them. isNetworkMeteredAndId's default calls
 * NetworkConnectivityUtil.isMetered() whenever an instance is built without that argument,
 * decoding included, so a read-back state holds what that call returns then, not the value held
 * when written. operations defaults to a new SubMachineOperationTracking labelled with the storage
 * sub-machine's operationsLabel string.
 */
@kotlinx.serialization.Serializable
public data class VersionedSerializationGeneratedUserFileStorageStateNullable(
    val availableStorageIds: List<kotlin.String> = emptyList(),
    val individualStorageStates: Map<kotlin.String, com.evrinor.memento.common.components.IndividualStorageState> =
            emptyMap(),
    val loadedFoldersMap: Map<kotlin.String, com.evrinor.memento.client.common.statemachine.storage.PresentableFileItemNode> =
            emptyMap(),
    val loadedFoldersActionMap: Map<kotlin.String, com.evrinor.memento.client.common.statemachine.storage.PresentableFileItemNode> =
            emptyMap(),
    val loadedFoldersMapForListView: Map<kotlin.String, com.evrinor.memento.client.common.statemachine.storage.PresentableFileItemNode> =
            emptyMap(),
    val syncedChangesToReview: List<com.evrinor.memento.client.common.statemachine.storage.SyncedChange> =
            emptyList(),
    val sourceProblemMap: Map<kotlin.UInt, List<com.evrinor.memento.common.components.file_validation.UIFileActionProblem>>
            = emptyMap(),
    val transferProblemMap: Map<kotlin.UInt, com.evrinor.memento.client.common.statemachine.storage.TransferProblemsAndSolutions>
            = emptyMap(),
    @kotlinx.serialization.Transient
    val filteredSearchResults: Map<com.evrinor.memento.client.common.statemachine.storage.StorageIdTypeAndDisplayName,
            com.evrinor.memento.client.common.statemachine.storage.SearchResultsOrFailure> =
            emptyMap(),
    @kotlinx.serialization.Transient
    val unfilteredSearchResults: Map<com.evrinor.memento.client.common.statemachine.storage.StorageIdTypeAndDisplayName,
            com.evrinor.memento.client.common.statemachine.storage.SearchResultsOrFailure> =
            emptyMap(),
    @kotlinx.serialization.Transient
    val renameOrCreateFolderProblemMap: Map<kotlin.UInt, List<com.evrinor.memento.common.components.file_validation.FileOperationProblem>>
            = emptyMap(),
    @kotlinx.serialization.Transient
    val thumbnail: kotlin.Result<kotlin.String>? = null,
    @kotlinx.serialization.Transient
    val itemMetadataResponse: com.evrinor.memento.common.model.files.FileItemMetadataResponse? = null,
    @kotlinx.serialization.Transient
    val scrollToRequest: com.evrinor.memento.client.common.statemachine.storage.ConsumableScrollRequest? = null,
    @kotlinx.serialization.Transient
    val isNavigatingToSearchResult: kotlin.Boolean = false,
    @kotlinx.serialization.Transient
    val meteredPermissionRequest: com.evrinor.memento.client.common.statemachine.storage.MeteredPermissionRequest? = null,
    @kotlinx.serialization.Transient
    val validationRequestWaitingForPermission: com.evrinor.memento.client.common.statemachine.storage.RequestFileTransferValidation? = null,
    @kotlinx.serialization.Transient
    val requestsWaitingForNonMeteredConnection: List<com.evrinor.memento.client.common.statemachine.storage.RequestFileTransferValidation>
            =
            emptyList(),
    @kotlinx.serialization.Transient
    val isNetworkMeteredAndId: kotlin.Int? =
            com.evrinor.common.client.util.NetworkConnectivityUtil.isMetered(),
    @kotlinx.serialization.Transient
    val isTransferBlocked: kotlin.Boolean? = false,
    @kotlinx.serialization.Transient
    val runningTransferJobs: Map<kotlin.UInt, com.evrinor.memento.client.common.statemachine.storage.JobAndInformation>
            = emptyMap(),
    @kotlinx.serialization.Transient
    val transfersAlwaysDeniedForMetered: Set<kotlin.UInt> = emptySet(),
    @kotlinx.serialization.Transient
    val transfersAlwaysPermittedForMetered: Set<kotlin.UInt> = emptySet(),
    @kotlinx.serialization.Serializable(with =
            com.evrinor.common.statemachine.SubMachineOperationTrackingVersionedSerializer::class)
    val operations: com.evrinor.common.statemachine.SubMachineOperationTracking<com.evrinor.memento.client.common.statemachine.storage.RemoteStorageOperationType>
            =
            com.evrinor.common.statemachine.SubMachineOperationTracking<com.evrinor.memento.client.common.statemachine.storage.RemoteStorageOperationType>
                    (com.evrinor.memento.common.localization.MementoStrings.mementoUserStorageSubMachineStrings.operationsLabel),
) : com.evrinor.utils.versioning.DataClassClone<UserFileStorageState?> {
    // Rebuilds the state by handing each property to the matching UserFileStorageState parameter.
    // The return type is non-null although the interface is typed UserFileStorageState?, since
    // fromOriginal builds an instance only from a non-null state. After a decode, the transient
    // values handed over are their defaults: isTransferBlocked is false and runningTransferJobs is
    // empty even if the written state had jobs.
    public override fun toOriginal(): UserFileStorageState {
        // Named arguments keep each value paired with its parameter whatever the declaration
        // order. A property added to UserFileStorageState must also be added here, in fromOriginal
        // and in the constructor above, or it will not survive the round trip.
        val original = UserFileStorageState(
            availableStorageIds = availableStorageIds,
            individualStorageStates = individualStorageStates,
            loadedFoldersMap = loadedFoldersMap,
            loadedFoldersActionMap = loadedFoldersActionMap,
            loadedFoldersMapForListView = loadedFoldersMapForListView,
            syncedChangesToReview = syncedChangesToReview,
            sourceProblemMap = sourceProblemMap,
            transferProblemMap = transferProblemMap,
            filteredSearchResults = filteredSearchResults,
            unfilteredSearchResults = unfilteredSearchResults,
            renameOrCreateFolderProblemMap = renameOrCreateFolderProblemMap,
            thumbnail = thumbnail,
            itemMetadataResponse = itemMetadataResponse,
            scrollToRequest = scrollToRequest,
            isNavigatingToSearchResult = isNavigatingToSearchResult,
            meteredPermissionRequest = meteredPermissionRequest,
            validationRequestWaitingForPermission = validationRequestWaitingForPermission,
            requestsWaitingForNonMeteredConnection = requestsWaitingForNonMeteredConnection,
            isNetworkMeteredAndId = isNetworkMeteredAndId,
            isTransferBlocked = isTransferBlocked,
            runningTransferJobs = runningTransferJobs,
            transfersAlwaysDeniedForMetered = transfersAlwaysDeniedForMetered,
            transfersAlwaysPermittedForMetered = transfersAlwaysPermittedForMetered,
            operations = operations
        )
        return original
    }

    // The companion acts as the creator for the versioning interface, so a clone is obtained from
    // the class itself without needing an instance first.
    public companion object :
            com.evrinor.utils.versioning.DataClassCloneCreator<UserFileStorageState?> {
        /**
         * The return type narrows the interface's result to this class and stays nullable so that
         * a null state can map to null.
         */
        public override fun fromOriginal(original: UserFileStorageState?):
                VersionedSerializationGeneratedUserFileStorageStateNullable? {
            // A null state yields null rather than an instance filled with defaults, so an absent
            // state stays absent and is not replaced by an empty one.
            if(original == null) {
                return null
            } else {
                // Copies all twenty-four properties, transient ones included, so an in-memory pass
                // through fromOriginal and then toOriginal keeps everything; only encoding drops
                // the transient ones. For example, a state with two running transfer jobs still
                // has both after fromOriginal and toOriginal, but has none after an encode and
                // decode.
                val clone = VersionedSerializationGeneratedUserFileStorageStateNullable(
                    availableStorageIds = original.availableStorageIds,
                    individualStorageStates = original.individualStorageStates,
                    loadedFoldersMap = original.loadedFoldersMap,
                    loadedFoldersActionMap = original.loadedFoldersActionMap,
                    loadedFoldersMapForListView = original.loadedFoldersMapForListView,
                    syncedChangesToReview = original.syncedChangesToReview,
                    sourceProblemMap = original.sourceProblemMap,
                    transferProblemMap = original.transferProblemMap,
                    filteredSearchResults = original.filteredSearchResults,
                    unfilteredSearchResults = original.unfilteredSearchResults,
                    renameOrCreateFolderProblemMap = original.renameOrCreateFolderProblemMap,
                    thumbnail = original.thumbnail,
                    itemMetadataResponse = original.itemMetadataResponse,
                    scrollToRequest = original.scrollToRequest,
                    isNavigatingToSearchResult = original.isNavigatingToSearchResult,
                    meteredPermissionRequest = original.meteredPermissionRequest,
                    validationRequestWaitingForPermission =
                            original.validationRequestWaitingForPermission,
                    requestsWaitingForNonMeteredConnection =
                            original.requestsWaitingForNonMeteredConnection,
                    isNetworkMeteredAndId = original.isNetworkMeteredAndId,
                    isTransferBlocked = original.isTransferBlocked,
                    runningTransferJobs = original.runningTransferJobs,
                    transfersAlwaysDeniedForMetered = original.transfersAlwaysDeniedForMetered,
                    transfersAlwaysPermittedForMetered = original.transfersAlwaysPermittedForMetered,
                    operations = original.operations
                )
                return clone
            }
        }
    }
}
