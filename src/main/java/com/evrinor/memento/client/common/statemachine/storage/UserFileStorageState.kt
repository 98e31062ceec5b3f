/*
 * Holds one immutable snapshot of the user's remote file storage data: loaded folders, search
 * results, problem maps, metered-network permissions and running transfer jobs. Every field has a
 * default, so an empty state can be built with no arguments, and changes are made by copying. The
 * operation tracker is swapped through updateOperations. diff renders the change between two
 * snapshots by encoding both to JSON and comparing the resulting objects.
 */
package com.evrinor.memento.client.common.statemachine.storage

import com.evrinor.common.client.util.NetworkConnectivityUtil
import com.evrinor.common.statemachine.HasOperations
import com.evrinor.common.statemachine.State
import com.evrinor.common.statemachine.SubMachineOperationTracking
import com.evrinor.generated.serialization.versioned.memento_client.UserFileStorageStateDataModelMarkerSerializer
import com.evrinor.memento.common.components.IndividualStorageState
import com.evrinor.memento.common.components.file_validation.FileOperationProblem
import com.evrinor.memento.common.components.file_validation.UIFileActionProblem
import com.evrinor.memento.common.localization.MementoStrings
import com.evrinor.memento.common.model.files.FileItemMetadataResponse
import com.evrinor.utils.logging.Diffable
import com.evrinor.utils.logging.compareJsonObjects
import com.evrinor.utils.logging.diffJson
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * The default for isNetworkMeteredAndId calls NetworkConnectivityUtil.isMetered() on each
 * construction that leaves it out, while copy() keeps the existing value. diff encodes with the
 * serializer named here, so the diff output follows this serializer's field layout.
 */
@Serializable(with = UserFileStorageStateDataModelMarkerSerializer::class)
data class UserFileStorageState(
    val availableStorageIds: List<String> = emptyList(),

    val individualStorageStates: Map<String, IndividualStorageState> = emptyMap(),

    val loadedFoldersMap: Map<String, PresentableFileItemNode> = emptyMap(),
    val loadedFoldersActionMap: Map<String, PresentableFileItemNode> = emptyMap(),
    val loadedFoldersMapForListView: Map<String, PresentableFileItemNode> = emptyMap(),

    val syncedChangesToReview: List<SyncedChange> = emptyList(),

    val sourceProblemMap: Map<UInt, List<UIFileActionProblem>> = emptyMap(),
    val transferProblemMap: Map<UInt, TransferProblemsAndSolutions> = emptyMap(),

    val filteredSearchResults: Map<StorageIdTypeAndDisplayName, SearchResultsOrFailure> = emptyMap(),
    val unfilteredSearchResults: Map<StorageIdTypeAndDisplayName, SearchResultsOrFailure> = emptyMap(),

    val renameOrCreateFolderProblemMap: Map<UInt, List<FileOperationProblem>> = emptyMap(),

    //Thumbnail and general metadata
    val thumbnail: Result<String>? = null,
    val itemMetadataResponse: FileItemMetadataResponse? = null,


    val scrollToRequest: ConsumableScrollRequest? = null,

    val isNavigatingToSearchResult: Boolean = false,

    val meteredPermissionRequest: MeteredPermissionRequest? = null,
    val validationRequestWaitingForPermission: RequestFileTransferValidation? = null,

    val requestsWaitingForNonMeteredConnection: List<RequestFileTransferValidation> = emptyList(),
    val isNetworkMeteredAndId: Int? = NetworkConnectivityUtil.isMetered(),
    val isTransferBlocked: Boolean? = false,

    val runningTransferJobs: Map<UInt, JobAndInformation> = emptyMap(),

    val transfersAlwaysDeniedForMetered: Set<UInt> = emptySet(),
    val transfersAlwaysPermittedForMetered: Set<UInt> = emptySet(),

    override val operations: SubMachineOperationTracking<RemoteStorageOperationType> =
        SubMachineOperationTracking(
            MementoStrings.mementoUserStorageSubMachineStrings.operationsLabel
        ),
) : State, HasOperations<RemoteStorageOperationType, UserFileStorageState>, Diffable<UserFileStorageState>,
    UserFileStorageStateDataModelMarker {

    // Returns a copy that differs only in its operation tracker, which lets generic state machine
    // code replace the tracker without knowing the type argument.
    override fun updateOperations(newOperations: SubMachineOperationTracking<*>): UserFileStorageState {
        // The type argument is erased at runtime, so this cast verifies only that the object is a
        // SubMachineOperationTracking.
        return this.copy(operations = newOperations as SubMachineOperationTracking<RemoteStorageOperationType>)
    }

    // Builds a text block with the class name of other, start and end markers, and the result of
    // compareJsonObjects.
    override fun diff(other: UserFileStorageState, indent: Int): String {
        // other is encoded first and passed as the first argument, so the comparison runs from
        // other to this.
        val elementA: JsonElement = diffJson.encodeToJsonElement(
            UserFileStorageState.serializer(),
            other
        )

        val elementB: JsonElement = diffJson.encodeToJsonElement(
            UserFileStorageState.serializer(),
            this
        )
        // Only JSON objects can be compared key by key; any other encoded shape ends in a
        // RuntimeException instead of a partial diff.
        if (elementA is JsonObject && elementB is JsonObject) {
            val sb = StringBuilder()
            sb.appendLine("${other::class.simpleName!!}")
            sb.appendLine("======= DIFF START =======")
            // Depth 0 starts the comparison at the top-level fields.
            val diff = compareJsonObjects(elementA, elementB, 0)
            sb.appendLine("Diff: $diff")
            sb.appendLine("======= DIFF END   =======")
            return sb.toString()
        } else {
            throw RuntimeException("Cant diff")
        }
    }
}
