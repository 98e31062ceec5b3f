/*
 * Tracks operations for one labelled sub-machine as an immutable, serializable value, with
 * separate maps for running operations, completed ones and ad hoc notifications, each keyed by an
 * unsigned id. Every change returns a copy and never edits the receiver, so callers must keep the
 * returned instance. An operation is added under an id, which is random unless given, may be
 * updated while it runs, and is then moved into the completed map with a status and message. The
 * lookup helpers filter these maps by predicate, by reified type or, for enum operations, by
 * constant name.
 */
package com.evrinor.common.statemachine

import com.evrinor.utils.logging.Logger
import com.evrinor.utils.logging.LoggerFactory
import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import kotlin.random.Random
import kotlin.random.nextUInt
import kotlin.reflect.KClass

@Serializable
data class SubMachineOperationTracking<OPERATION : OperationDescription>(
    val operationsLabel: String,
    val runningOperationsMap: Map<UInt, OPERATION> = mutableMapOf(),
    val completedOperationsMap: Map<UInt, Triple<OPERATION, OperationStatus, String>> = mutableMapOf(),
    val adHocNotifications: Map<UInt, Pair<String, Instant>> =
        mapOf(),
) : SubMachineOperationTrackingDataModelMarker {
    companion object {
        /**
         * Trim threshold used by completeOperation, counted in completed entries.
         */
        val MAX_COMPLETED_SIZE = 100
    }

    /**
     * Excluded from serialization and rebuilt from operationsLabel whenever an instance is
     * constructed, copies included.
     */
    @Transient
    val logger: Logger = LoggerFactory.createLogger("SubMachineOperationTracking-$operationsLabel")

    /**
     * The id is a random UInt that is not checked against existing keys, so a repeated id replaces
     * that running entry; the caller needs the returned id to update or complete the operation
     * later.
     */
    fun addOperation(operation: OPERATION): Pair<SubMachineOperationTracking<OPERATION>, UInt> {
        val operationId = Random.Default.nextUInt()
        return Pair(this.copy(runningOperationsMap = runningOperationsMap + (operationId to operation)), operationId)
    }

    /**
     * Puts the operation under the caller's id, replacing any running operation already stored
     * there.
     */
    fun addOperationWithSpecificId(operationId: UInt, operation: OPERATION): SubMachineOperationTracking<OPERATION> {
        return this.copy(runningOperationsMap = runningOperationsMap + (operationId to operation))
    }

    operator fun plus(operation: OPERATION): Pair<SubMachineOperationTracking<OPERATION>, UInt> {
        return addOperation(operation)
    }

    /**
     * Throws OperationDoesNotExistException if the id is not running; completed operations cannot
     * be updated.
     */
    fun updateOperation(operationId: UInt, operationUpdate: (OPERATION) -> OPERATION): SubMachineOperationTracking<OPERATION> {
        val runningOperation = runningOperationsMap[operationId]
            ?: throw OperationDoesNotExistException(
                "No operation with id $operationId when trying to update operation"
            )

        val updatedOperation = operationUpdate(runningOperation)
        return this.copy(runningOperationsMap = runningOperationsMap + (operationId to updatedOperation))
    }

    /**
     * Notifications are keyed by their text: an existing entry with the same text is dropped and
     * re-added under a fresh random id with the new expiry, so repeating a text refreshes it
     * rather than duplicating it.
     */
    fun addAdHocNotification(notificationText: String, expiry: Instant = Instant.DISTANT_FUTURE): SubMachineOperationTracking<OPERATION> {
        val existing = adHocNotifications.entries.singleOrNull { it.value.first == notificationText }
        val notificationId = Random.nextUInt()

        if(existing != null) {
            return this.copy(
                adHocNotifications = adHocNotifications - existing.key + (notificationId to Pair(notificationText, expiry))
            )
        }
        return this.copy(
            adHocNotifications = adHocNotifications + (notificationId to Pair(notificationText, expiry))
        )
    }

    /**
     * Moves the running entry into the completed map; an unknown id is logged and the receiver is
     * returned unchanged, so completing twice has no effect.
     */
    fun completeOperation(operationId: UInt, completionStatus: OperationStatus, completionMessage: String): SubMachineOperationTracking<OPERATION> {
        val runningOperationType = runningOperationsMap[operationId]
            ?: run {
                logger.error("Operation $operationId not present in running operations map when trying to complete!")
                return this
            }

        // Trimming keeps the last 100 entries in iteration order before the new one is added. For
        // example, 101 entries are cut to 100, and the completion then brings the map back to 101.
        val completedOperationsMapLimited = if(completedOperationsMap.size > MAX_COMPLETED_SIZE) {
            completedOperationsMap.toList().takeLast(MAX_COMPLETED_SIZE).toMap()
        } else {
            completedOperationsMap
        }

        return this.copy(
            runningOperationsMap = runningOperationsMap - operationId,
            completedOperationsMap = completedOperationsMapLimited + (operationId to Triple(
                runningOperationType,
                completionStatus,
                completionMessage,
            ))
        )
    }

    fun runningOperations(): List<OPERATION> {
        return this.runningOperationsMap.values.toList()
    }

    fun completedOperations(): List<Triple<OPERATION, OperationStatus, String>> {
        return this.completedOperationsMap.values.toList()
    }

    fun runningOperationsContain(operation: OPERATION): Boolean {
        return this.runningOperationsMap.containsValue(operation)
    }

    fun completedOperationsContain(operation: OPERATION): Boolean {
        return this.completedOperationsMap.values.map { it.first }.contains(operation)
    }

    /**
     * Filters by the runtime class, which reification makes available inside the inline body.
     */
    inline fun <reified OPERATION_TYPE : OperationDescription> getRunningOperationByType(): List<OPERATION_TYPE> {
        return runningOperationsMap.values.filterIsInstance<OPERATION_TYPE>().toList()
    }

    /**
     * Returns the matches typed as OPERATION rather than OPERATION_TYPE; the type is taken from
     * the type argument.
     */
    inline fun <reified OPERATION_TYPE : OperationDescription> getRunningOperationByType(operationClass: KClass<OPERATION_TYPE>): List<OPERATION> {
        return runningOperationsMap.values.filter { it is OPERATION_TYPE }.toList()
    }

    /**
     * The enum branch is taken only when the given operation is an enum and the first running
     * value is one too; otherwise matching is by class, as in the overload above.
     */
    inline fun <reified OPERATION_TYPE : OperationDescription> getRunningOperationByType(operation: OPERATION_TYPE): List<OPERATION_TYPE> {
        return if(operation is Enum<*> && (runningOperationsMap.values.firstOrNull() is Enum<*>)) {
            //Enum operations are matched by name rather than by type
            runningOperationsMap.values
                .map { it as Enum<*> }
                .filter { it.name == (operation as Enum<*>).name }
                .map { it as OPERATION_TYPE }
                .toList()
        } else {
            runningOperationsMap.values.filterIsInstance<OPERATION_TYPE>().toList()
        }
    }

    /**
     * Returns whole completed triples whose operation has the reified type.
     */
    inline fun <reified OPERATION_TYPE : OperationDescription> getCompletedOperationByType(): List<Triple<OPERATION, OperationStatus, String>> {
        return completedOperationsMap.values.filter { it.first is OPERATION_TYPE }.toList()
    }

    fun getCompletedOperationById(id: UInt): Triple<OPERATION, OperationStatus, String>? {
        return completedOperationsMap[id]
    }

    /**
     * Mirrors the running enum overload: the name is compared when both the argument and the first
     * completed operation are enums, otherwise the operation's class is used.
     */
    inline fun <reified OPERATION_TYPE : OperationDescription> getCompletedOperationByType(operation: OPERATION_TYPE): List<Triple<OPERATION, OperationStatus, String>> {
        return if(operation is Enum<*> && (completedOperationsMap.values.firstOrNull()?.first is Enum<*>)) {
            //Enum operations are matched by name rather than by type
            completedOperationsMap.values.filter { (it.first as Enum<*>).name == (operation as Enum<*>).name }.toList()
        } else {
            completedOperationsMap.values.filter { it.first is OPERATION_TYPE }.toList()
        }
    }

    /**
     * single throws if zero or several running operations match the predicate.
     */
    fun getSingleRunning(filterBlock: (OPERATION) -> Boolean) =
        this.runningOperationsMap.values.single(filterBlock)

    /**
     * The predicate sees only the operation, not its status or message.
     */
    fun getSingleCompleted(filterBlock: (OPERATION) -> Boolean) =
        this.completedOperationsMap.values.single { filterBlock(it.first) }

    fun runIfRunningExists(
        filterBlock: (OPERATION) -> Boolean,
        runBlock: (OPERATION) -> Unit,
    ) {
        // single throws IllegalArgumentException when several operations match and
        // NoSuchElementException when none does. Both are ignored, so runBlock runs only for
        // exactly one match. Exceptions thrown by runBlock reach the caller.
        val operation = try {
            getSingleRunning(filterBlock)
        }
        catch (e: IllegalArgumentException) { return }
        catch (e: NoSuchElementException) { return }
        runBlock(operation)
    }

    /**
     * Uses the same exactly-one-match rule as runIfRunningExists, applied to completed entries,
     * and passes the status and message to runBlock as well.
     */
    fun runIfCompletedExists(
        filterBlock: (OPERATION) -> Boolean,
        runBlock: (OPERATION, OperationStatus, String) -> Unit,
    ) {
        val completed = try {
            getSingleCompleted(filterBlock)
        }
        catch (e: IllegalArgumentException) { return }
        catch (e: NoSuchElementException) { return }
        completed.run {
            runBlock(this.first, this.second, this.third)
        }
    }
}
