/*
 * Provides a test-only sub-machine and the helpers that the state machine tests share. WorkState
 * holds a counter, the names of actions that have no case of their own, and an operation tracker.
 * WorkSubMachine.handleAction maps each action to a new WorkState without changing the old one.
 * startMachine builds a TestStateMachine inside a Portal and returns the portal together with its
 * environment. awaitWork waits on the portal's state flow for a WorkState that meets a condition.
 */
package com.evrinor.common.statemachine

import com.evrinor.common.ui.EvriNorDrawable
import com.evrinor.utils.threads.Portal
import kotlin.reflect.KClass
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withTimeout
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable
import kotlinx.serialization.modules.SerializersModule
import kotlinx.serialization.modules.polymorphic
import kotlinx.serialization.modules.subclass
import org.kodein.di.direct
import org.kodein.di.instance

// A small sub-machine of the tests' own, with the state, operations and actions it handles.

@Serializable
enum class WorkOperation : OperationDescription {
    WORK, HALF_DONE;

    /**
     * This is evaluated once per constant when the enum class initializes, not when an operation
     * starts, so every WORK entry reports the same start time.
     */
    override val timeStarted: Instant = Clock.System.now()
    override fun operationTypeDescription() = "work"
    override fun operationTypeIcon() = EvriNorDrawable("drawable/ic_running.xml") { "work" }
    override fun description() = name
    override fun notificationContent() = name
}

/**
 * The defaults let a payload that omits count or seen still decode, as the version-0 test's
 * payload does. operations goes through the versioned serializer so that its encoding carries a
 * version.
 */
@Serializable
data class WorkState(
    val count: Int = 0,
    val seen: List<String> = emptyList(),
    @Serializable(with = SubMachineOperationTrackingVersionedSerializer::class)
    override val operations: SubMachineOperationTracking<WorkOperation> = SubMachineOperationTracking("work"),
) : State, HasOperations<WorkOperation, WorkState> {
    /**
     * The cast is unchecked. A tracker of another operation type would fail only later, when one
     * of its entries is read as a WorkOperation.
     */
    @Suppress("UNCHECKED_CAST")
    override fun updateOperations(newOperations: SubMachineOperationTracking<*>) =
        copy(operations = newOperations as SubMachineOperationTracking<WorkOperation>)
}

data class Add(val amount: Int) : Action()
data class StartWork(val operationId: UInt) : Action()
data class AdvanceWork(val operationId: UInt) : Action()
data class FinishWork(val operationId: UInt, val status: OperationStatus) : Action()
/**
 * This is a plain class that carries the exception the use case will throw.
 */
class RunFailingUseCase(val operationId: UInt?, val failure: Exception) : Action()

/**
 * These are the action types a default WorkSubMachine listens for. The list includes
 * ClearCompletedOperations, ShowAdHocMessage, ResetDevice and SerializationFailure, which the
 * failure handling sends back to the machine.
 */
val allWorkActions: List<KClass<*>> = listOf(
    Add::class, StartWork::class, AdvanceWork::class, FinishWork::class, RunFailingUseCase::class,
    ClearCompletedOperations::class, ResetDevice::class, ShowAdHocMessage::class, SerializationFailure::class,
)

/**
 * The identifier, the listened types and the optional excuse are parameters, so that one class can
 * play several sub-machines in a single test.
 */
class WorkSubMachine(
    superMachine: StateMachine,
    override val submachineStateIdentifier: String = "WorkState",
    override val listeningForActionTypes: List<KClass<*>> = allWorkActions,
    private val excuse: String? = null,
) : SubMachine<WorkState>(WorkState(), superMachine) {
    override suspend fun handleAction(superstate: SuperState, substate: WorkState, action: Action): WorkState {
        val operations = substate.operations
        // The else branch catches ResetDevice, SerializationFailure and any other listened type
        // without a case of its own, and appends its simple class name to seen.
        return when (action) {
            is Add -> substate.copy(count = substate.count + action.amount)
            is StartWork -> substate.updateOperations(operations.addOperationWithSpecificId(action.operationId, WorkOperation.WORK))
            is AdvanceWork -> substate.updateOperations(operations.updateOperation(action.operationId) { WorkOperation.HALF_DONE })
            is FinishWork -> substate.updateOperations(operations.completeOperation(action.operationId, action.status, "done"))
            is RunFailingUseCase -> {
                // The block always throws. Its outcome is handled outside this call and comes back
                // as later actions or tracking changes, and failureHandlerBlock adds nothing to
                // that.
                launchUseCaseAndHandleExceptions(action.operationId, failureHandlerBlock = {}) { throw action.failure }
                // With an id, the returned state already holds the operation as WORK, ready for
                // the failure to complete it. Without an id, the state is returned unchanged.
                action.operationId?.let { substate.updateOperations(operations.addOperationWithSpecificId(it, WorkOperation.WORK)) } ?: substate
            }
            is ClearCompletedOperations -> substate.updateOperations(operations.copy(completedOperationsMap = emptyMap(), adHocNotifications = emptyMap()))
            is ShowAdHocMessage -> substate.updateOperations(operations.addAdHocNotification(action.message))
            else -> substate.copy(seen = substate.seen + action::class.simpleName!!)
        }
    }

    /**
     * WorkState is registered as a polymorphic State subclass so that the super-state serializer
     * can encode this sub-machine's state.
     */
    override fun provideStateSerializersModule() = SerializersModule {
        polymorphic(State::class) { subclass(WorkState::class) }
    }

    /**
     * The deferred is already completed, so the excuse is resolved from the start.
     */
    override fun askToDestroy(currentState: SuperState): List<Excuse> =
        listOfNotNull(excuse?.let { Excuse(it, CompletableDeferred(Unit)) })
}

/**
 * Starts from a SuperState labelled "test" and runs in the given scope.
 */
class TestStateMachine(scope: CoroutineScope) : StateMachine(SuperState("test"), scope)

/**
 * Both extractors cast the entry under "WorkState". The cast fails if no sub-machine is registered
 * under that identifier.
 */
val SuperState.workState by StateExtractorDelegateProvider("WorkState") { it.submachineStates["WorkState"] as WorkState }
val Flow<SuperState>.workStateFlow by FlowExtractorDelegateProvider("WorkState") { flow ->
    flow.map { it.submachineStates["WorkState"] as WorkState }
}

/**
 * Starts a state machine behind a Portal, as the program does, with the sub-machines that
 * [register] adds.
 */
suspend fun startMachine(register: StateMachine.() -> Unit): Pair<Portal<Action, SuperState>, StateMachineEnviroment> {
    // This is assigned inside the factory. Reading it at return relies on Portal.create having run
    // the factory before it returns; otherwise the lateinit read throws.
    lateinit var environment: StateMachineEnviroment
    val portal = Portal.create<Action, SuperState>("testMachine") { dispatcher ->
        StateMachineEnviroment(dispatcher, {}, {
            // The machine's scope comes from the DI container under STATE_MACHINE_SCOPE, and
            // register adds the sub-machines before the environment is handed to the portal.
            TestStateMachine(direct.instance(STATE_MACHINE_SCOPE)).apply(register)
        }).also { environment = it }
    }
    return portal to environment
}

/**
 * This returns the first emitted WorkState that meets condition, and fails if none does within 10
 * seconds.
 */
suspend fun Portal<Action, SuperState>.awaitWork(condition: (WorkState) -> Boolean): WorkState =
    withTimeout(10_000) { stateFlow().workStateFlow.first(condition) }
