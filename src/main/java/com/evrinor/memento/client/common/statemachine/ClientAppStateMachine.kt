/*
 * Root client state machine that starts in a SuperState and, once constructed, launches a
 * coroutine on the given scope that feeds a ClientCreated action into its own processing. Its
 * pre-submachine hook only logs actions, and destruction requests are answered by the excuses its
 * submachines give.
 */
package com.evrinor.memento.client.common.statemachine

import com.evrinor.common.statemachine.Action
import com.evrinor.common.statemachine.Excuse
import com.evrinor.common.statemachine.StateMachine
import com.evrinor.common.statemachine.SuperState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.kodein.di.DI
import org.kodein.di.DIAware

class ClientAppStateMachine(
    scope: CoroutineScope,
    override val di: DI,
    initialState: SuperState = SuperState("Memento-Client-App"),
    processPreserver: ((Boolean, String) -> (Unit))? = null
) : StateMachine(
    initialState = initialState,
    stateMachineScope = scope,
    processPreserver = processPreserver
), DIAware {

    override fun preSubmachineActionHandling(
        currentState: SuperState,
        action: Action
    ): SuperState {
        logger.debug("Supermachine processing $action")
        when (action) {
            is ClientCreated -> {
                logger.debug("Client created ${action.debug}")
            }
        }
        // The state is returned unchanged, so ClientCreated only produces a log line here.
        return currentState
    }

    override fun askToDestroy(currentState: SuperState): List<Excuse> {
        return submachineList.flatMap { submachine ->
            submachine.askToDestroy(currentState)
        }
    }

    init {
        scope.launch { logger.debug("Client created, broadcasting event"); process(ClientCreated()) }
    }
}
