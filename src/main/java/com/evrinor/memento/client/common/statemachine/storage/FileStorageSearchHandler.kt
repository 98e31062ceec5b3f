/*
 * Runs one user-requested search against a single storage controller and streams the results to
 * the super machine in batches. Items from the controller's search flow are buffered and added to
 * a list under a mutex. At most about once per second, the list is filtered and sent as a
 * SearchSuccess, then cleared. When the flow ends, the remaining items go out in a final message
 * marked done.
 */
package com.evrinor.memento.client.common.statemachine.storage

import com.evrinor.memento.common.components.LocalStorageController
import com.evrinor.memento.common.components.StorageController
import com.evrinor.memento.common.model.files.MementoSearchResult
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.flow.buffer
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant

internal suspend fun UserFileStorageSubMachine.handleFileStorageSearch(action: FileStorageAction, controller: StorageController) {
    // The cast runs before handleTokenExceptions is entered, so callers must pass a
    // UserRequestedSearch.
    handleTokenExceptions(action as UserRequestedSearch,
        onFailure = { e ->
            e.printStackTrace()
            if (e !is CancellationException) {
                launchInSubMachineScope {
                    reportSearchFailure(action, controller, e)
                }
            }
        }
    ) {
        val searchTerm = action.searchTerm
        val flow = controller.search(query = searchTerm)
        val fileListMutex = Mutex()
        val fileList: MutableList<MementoSearchResult> = mutableListOf()
        val lastDeliveryInstant = Ref.ObjectRef<Instant>()
        // Starting at DISTANT_PAST makes the first collected result trigger a delivery at once.
        lastDeliveryInstant.element = Instant.DISTANT_PAST
        flow.buffer(200).collect {
            fileListMutex.withLock {
                fileList.add(it)
                val currentInstant = Clock.System.now()
                // Deliver partial results at most once per second
                if (lastDeliveryInstant.element + 1.seconds < currentInstant) {
                    lastDeliveryInstant.element = currentInstant
                    val filteredList = SearchUtil.filterResultList(fileList, action.filters.fileCategories, action.filters.yearRange)
                    launchInSubMachineScope {
                        superMachine.process(
                            SearchSuccess(
                                originalSearchTerm = action.searchTerm,
                                storageId = controller.storageId,
                                results = filteredList,
                                isLocalStorage = (controller is LocalStorageController)
                            )
                        )
                    }
                    // Clearing means each SearchSuccess carries only results gathered since the
                    // previous delivery.
                    fileList.clear()
                }
            }
        }

        // Leftover items, possibly none, are sent with isSearchDone set. The super machine thus
        // learns the search ended even when no new results arrived.
        val filteredList = SearchUtil.filterResultList(fileList, action.filters.fileCategories, action.filters.yearRange)
        launchInSubMachineScope {
            superMachine.process(
                SearchSuccess(
                    originalSearchTerm = action.searchTerm,
                    storageId = controller.storageId,
                    results = filteredList,
                    isLocalStorage = (controller is LocalStorageController),
                    isSearchDone = true
                )
            )
        }
    }
}
