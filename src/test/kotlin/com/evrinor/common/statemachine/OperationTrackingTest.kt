/*
 * Tests SubMachineOperationTracking in two ways: through WorkSubMachine actions sent over the
 * portal, and through its versioned JSON serializer. The first test waits on WorkState snapshots
 * with awaitWork after each step. It follows operations from running, to updated, to completed, to
 * trimmed, to cleared. The second test builds a tracker directly, round-trips it through JSON, and
 * decodes a version-0 payload to check the upgrade.
 */
package com.evrinor.common.statemachine

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import kotlinx.datetime.Instant
import kotlinx.serialization.json.Json

class OperationTrackingTest {
    @Test
    fun operationsAreAddedUpdatedCompletedAndTrimmed() = runBlocking {
        val (portal, _) = startMachine { registerSubMachine(WorkSubMachine(this)) }
        portal.send(StartWork(1u))
        portal.send(AdvanceWork(1u))
        // AdvanceWork replaces the running entry's description through updateOperation, so the
        // condition waits until id 1 reads HALF_DONE.
        assertEquals(WorkOperation.HALF_DONE, portal.awaitWork { it.operations.runningOperationsMap[1u] == WorkOperation.HALF_DONE }.operations.runningOperationsMap[1u])
        portal.send(FinishWork(1u, OperationStatus.CANCELLED))
        val cancelled = portal.awaitWork { it.operations.completedOperationsMap.isNotEmpty() }.operations
        // completeOperation moves the entry out of the running map into the completed map. It
        // keeps the last description (HALF_DONE, not WORK) and adds the given status and the
        // "done" message.
        assertEquals(Triple(WorkOperation.HALF_DONE, OperationStatus.CANCELLED, "done"), cancelled.getCompletedOperationById(1u))
        assertTrue(cancelled.runningOperationsMap.isEmpty())

        // Ids 2 through 102 are 101 more operations, so 102 have been completed in all.
        for (id in 2u..102u) {
            portal.send(StartWork(id))
            portal.send(FinishWork(id, OperationStatus.SUCCESS))
        }
        val trimmed = portal.awaitWork { 102u in it.operations.completedOperationsMap }.operations.completedOperationsMap
        // Of 102 completions only 101 remain, and id 1, the earliest, is gone. The completed map
        // is therefore capped, and the oldest entry is dropped first.
        assertEquals(101, trimmed.size)
        assertFalse(1u in trimmed)

        portal.send(ClearCompletedOperations)
        // handleAction answers ClearCompletedOperations by emptying both the completed map and the
        // ad hoc notifications.
        assertTrue(portal.awaitWork { it.operations.completedOperationsMap.isEmpty() }.operations.adHocNotifications.isEmpty())
    }

    @Test
    fun operationsSurviveTheVersionedFormAndVersionZeroIsUpgraded() {
        val operations = SubMachineOperationTracking<WorkOperation>("work")
            .addOperationWithSpecificId(1u, WorkOperation.WORK)
            .addOperationWithSpecificId(2u, WorkOperation.HALF_DONE)
            .completeOperation(2u, OperationStatus.SUCCESS, "done")
            .addAdHocNotification("hello", Instant.fromEpochSeconds(1000))
        val state = WorkState(count = 1, operations = operations)
        val encoded = Json.encodeToString(WorkState.serializer(), state)
        // The versioned serializer tags the current form as version 1.
        assertTrue("\"version\":1" in encoded)
        assertEquals(state, Json.decodeFromString(WorkState.serializer(), encoded))

        // A version-0 payload has no completed operations, and its ad hoc notifications are bare
        // strings with no time.
        val versionZero = """{"operations":{"version":0,"data":{"operationsLabel":"old","runningOperationsMap":{"3":"WORK"},"adHocNotifications":{"7":"hi"}}}}"""
        val upgraded = Json.decodeFromString(WorkState.serializer(), versionZero).operations
        assertEquals(mapOf(3u to WorkOperation.WORK), upgraded.runningOperationsMap)
        // The upgrade gives each old notification Instant.DISTANT_FUTURE as its time.
        assertEquals(mapOf(7u to ("hi" to Instant.DISTANT_FUTURE)), upgraded.adHocNotifications)
    }
}
