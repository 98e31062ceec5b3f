/*
 * Hosts a state machine behind a RelayStation: incoming actions go to process, the current state
 * is read on request, and each observed state change is sent back through a callback. Construction
 * runs in a fixed order: the DI container is built with a shared supervisor-backed scope, the
 * state machine is created from it, then change observation is registered.
 */
package com.evrinor.common.statemachine

import com.evrinor.utils.logging.Logger
import com.evrinor.utils.logging.LoggerFactory
import com.evrinor.utils.threads.RelayStation
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import org.kodein.di.DI
import org.kodein.di.bind
import org.kodein.di.singleton

/**
 * DI tag of the state machine's CoroutineScope.
 */
const val STATE_MACHINE_SCOPE = "STATE_MACHINE_SCOPE"

class StateMachineEnviroment(
    dispatcher: CoroutineDispatcher,
    diBlock: DI.MainBuilder.() -> Unit,
    stateMachineCreator: DI.() -> StateMachine,
    ) : RelayStation<Action, SuperState> {

    private val logger : Logger by lazy {
        LoggerFactory.createLogger(this::class.simpleName!!)
    }

    var connectionBackToOriginatingSide : (suspend (SuperState) -> Unit)? = null

    private val supervisorJob = SupervisorJob()
    private val stateMachineScope = CoroutineScope(dispatcher + supervisorJob)

    private val scopeProvider : DI.MainBuilder.() -> Unit =  {
        bind<CoroutineScope>(STATE_MACHINE_SCOPE) {
            singleton {
                stateMachineScope
            }
        }
    }
    /**
     * With silent override off, diBlock cannot quietly rebind the scope tag registered just before
     * it.
     */
    val di : DI = DI(allowSilentOverride = false) {
        fullContainerTreeOnError = true
        scopeProvider()
        diBlock()
    }

    val stateMachine : StateMachine = di.stateMachineCreator()

    val observationTracker = stateMachine.observeStateChanges {
        // Sends a copy of each new state; changes are dropped while no callback is set.
        connectionBackToOriginatingSide?.invoke(it.copy())
    }

    override suspend fun synchronizedRetrieval(): SuperState {
        return stateMachine.currentState()
    }

    override suspend fun receive(message: Action) {
        stateMachine.process(message)
    }

    override fun setOtherWayConnection(handler: suspend (SuperState) -> Unit) {
        logger.debug ("Setting other way callback")
        // Replaces any earlier callback.
        connectionBackToOriginatingSide = { handler(it) }
    }


}
