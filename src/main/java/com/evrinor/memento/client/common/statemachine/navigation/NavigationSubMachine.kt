/*
 * Keeps the app's screen back stack as an immutable NavigationState inside the shared super state,
 * and rewrites it in response to navigation, identity and device-reset actions. The super machine
 * routes actions of the listened types to handleAction, which dispatches them and returns a new
 * state built with copy. prepareInitialState seeds an empty stack with a first screen chosen from
 * the identity substate, so that substate must already be present. The companion reads the
 * navigation substate out of a super state or out of a state machine's change flow.
 */
package com.evrinor.memento.client.common.statemachine.navigation

import com.evrinor.common.client.ui.AddToStack
import com.evrinor.common.client.ui.BackPressed
import com.evrinor.common.client.ui.NavigationAction
import com.evrinor.common.client.ui.RemoveFromStack
import com.evrinor.common.client.ui.RemoveLastFromStack
import com.evrinor.common.statemachine.Action
import com.evrinor.common.statemachine.Excuse
import com.evrinor.common.statemachine.ResetDevice
import com.evrinor.common.statemachine.State
import com.evrinor.common.statemachine.StateExtractorDelegateProvider
import com.evrinor.common.statemachine.StateMachine
import com.evrinor.common.statemachine.StateMachineFlowExtractorDelegateProvider
import com.evrinor.common.statemachine.SubMachine
import com.evrinor.common.statemachine.SuperState
import com.evrinor.identity.client.common.statemachine.IdentityAction
import com.evrinor.identity.client.common.statemachine.IdentitySubMachine.Companion.identityState
import com.evrinor.identity.client.common.ui.RegisterScreenNavigationToken
import com.evrinor.memento.client.compose.FileBrowserScreenToken
import com.evrinor.memento.client.compose.MementoSettingsScreenToken
import com.evrinor.memento.client.compose.MementoWelcomeScreenNavigationToken
import com.evrinor.utils.collections.Stack
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.serialization.modules.SerializersModule
import kotlinx.serialization.modules.polymorphic
import kotlin.reflect.KClass

class NavigationSubMachine(superMachine: StateMachine, restoredState: NavigationState = NavigationState()) :
    SubMachine<NavigationState>(restoredState, superMachine) {



    companion object {
        /**
         * The substate is looked up under the simple class name "NavigationState". A super state
         * without that key makes the getter throw instead of returning null.
         */
        val SuperState.navigationState: NavigationState by StateExtractorDelegateProvider(
                NavigationState::class.simpleName ?: throw RuntimeException("Anonymous class")
        ) { superState ->
            val identifier = NavigationState::class.simpleName!!
            if (superState.submachineStates.containsKey(identifier)) {
                superState.submachineStates[identifier] as NavigationState
            } else {
                throw RuntimeException("$identifier state not found in super state.")
            }
        }

        val StateMachine.navigationStateFlow: Flow<NavigationState>
                by StateMachineFlowExtractorDelegateProvider(
                        NavigationState::class.simpleName ?: throw RuntimeException("Anonymous class")
                ) { stateMachine ->
                    val identifier = NavigationState::class.simpleName!!
                    // The key is checked only once, against the current state, when the flow is
                    // extracted. Each later emission is cast without a check.
                    if (stateMachine.currentState().submachineStates.containsKey(identifier)) {
                        // Every emitted super state is mapped to its navigation substate
                        stateMachine.stateChangeFlow().map { it.submachineStates[identifier] as NavigationState }
                    } else {
                        throw RuntimeException("$identifier state not found in super state.")
                    }
                }

        // The JVM name differs from the getter of the navigationState extension above, which has the same signature.
        @JvmName("navigationStateOf")
        fun getNavigationState(superState: SuperState): NavigationState = superState.navigationState
    }

    /**
     * handleAction's when has a branch for exactly these three types, so any other action type
     * that reaches it throws.
     */
    override val listeningForActionTypes: List<KClass<*>> =
        listOf(NavigationAction::class, IdentityAction::class, ResetDevice::class)

    /**
     * Depending on identity switch between Main screen and Register screen
     */
    override fun prepareInitialState(suppliedInitialState: NavigationState): NavigationState {
        val identityState = superState().identityState
        val state: NavigationState =
            if (suppliedInitialState.backStack.isEmpty()) {
                // For example, an empty stack with a registered device becomes [FileBrowser], and
                // an unregistered one becomes [Register].
                if (identityState.deviceRegistered) {
                    val updatedBackstack = suppliedInitialState.backStack.push(FileBrowserScreenToken)
                    suppliedInitialState.copy(backStack = updatedBackstack)
                } else {
                    val updatedBackstack = suppliedInitialState.backStack.push(RegisterScreenNavigationToken)
                    suppliedInitialState.copy(backStack = updatedBackstack)
                }
            } else {
                suppliedInitialState
            }
        return state
    }

    override suspend fun handleAction(superstate: SuperState, substate: NavigationState, action: Action): NavigationState {
        val state = when (action) {
            is NavigationAction -> {
                handleNavigationAction(superstate, substate, action)
            }
            is IdentityAction -> {
                handleIdentityAction(superstate, substate, action)
            }
            is ResetDevice -> {
                // Replaces the whole substate, so every field other than the stack takes its
                // constructor default.
                NavigationState(Stack(mutableListOf(RegisterScreenNavigationToken)))
            }
            else -> throw RuntimeException("Undexpected action $action")

        }
        return state
    }

    fun handleNavigationAction(superstate: SuperState, substate: NavigationState, action: Action): NavigationState {
        val state: NavigationState = when (action) {
            is AddToStack -> {
                // While the lock is set, all four generic stack edits return the substate
                // unchanged. The account-management actions below skip this check so they can
                // still move the stack and release the lock.
                if (substate.lockToCurrentScreen) {
                    return substate
                }
                val newStack = substate.backStack.push(action.screen)
                substate.copy(backStack = newStack)
            }
            is RemoveFromStack -> {
                if (substate.lockToCurrentScreen) {
                    return substate
                }
                val newStack = substate.backStack.remove(action.screen)
                substate.copy(backStack = newStack)
            }
            is RemoveLastFromStack -> {
                if (substate.lockToCurrentScreen) {
                    return substate
                }
                val newStack = substate.backStack.removeLast()
                substate.copy(backStack = newStack)
            }
            is BackPressed -> {
                if (substate.lockToCurrentScreen) {
                    return substate
                }
                logger.debug("Back pressed")
                // A single-screen stack is left alone so that back never empties the stack. The
                // caller just gets the unchanged substate.
                if (substate.backStack.size() == 1) {
                    logger.error("This would empty the backstack, we always need at least one screen")
                    return substate
                }
                // pop returns a pair whose first element is the stack without its top.
                val newStack = substate.backStack.pop().first
                substate.copy(backStack = newStack)
            }
            is DismissWelcomeAndAddBrowser -> {
                // For example, [FileBrowser, Welcome] drops Welcome to give [FileBrowser].
                // FileBrowser is then on top, so nothing is pushed and the browser is not stacked
                // twice in a row.
                val oldBackStack =
                        if (substate.backStack.peek() == MementoWelcomeScreenNavigationToken) {
                            substate.backStack.pop().first
                        } else {
                            substate.backStack
                        }
                val newStack =
                        if (oldBackStack.peek() != FileBrowserScreenToken) {
                            oldBackStack.push(FileBrowserScreenToken)
                        } else {
                            oldBackStack
                        }
                substate.copy(backStack = newStack)
            }
            is NavigateToAccountManagement -> {
                // A Settings(false) on top is swapped for Settings(true) rather than stacking a
                // second settings screen. For example, [FileBrowser, Settings(false)] becomes
                // [FileBrowser, Settings(true)] with the lock set.
                val newStack = if (substate.backStack.peek() == MementoSettingsScreenToken(false)) {
                    val oldBackstack = substate.backStack.pop().first
                    oldBackstack.push(MementoSettingsScreenToken(true))
                } else {
                    substate.backStack.push(MementoSettingsScreenToken(true))
                }
                substate.copy(backStack = newStack, lockToCurrentScreen = true)
            }
            is ReleaseNavigationLock -> {
                // The lock is cleared only when Settings(true) is on top, and in that case the
                // token is swapped back, so [FileBrowser, Settings(true)] becomes [FileBrowser,
                // Settings(false)]. Otherwise the substate, lock included, is returned unchanged.
                if (substate.backStack.peek() == MementoSettingsScreenToken(true)) {
                    val firstRemoved = substate.backStack.remove(MementoSettingsScreenToken(true))
                    val addedOpen = firstRemoved.push(MementoSettingsScreenToken(false))
                    substate.copy(backStack = addedOpen, lockToCurrentScreen = false)
                } else {
                    substate
                }
            }
            else -> {
                // Other NavigationAction subtypes leave the state as it is.
                substate
            }
        }
        return state
    }

    override fun provideStateSerializersModule(): SerializersModule = SerializersModule{
        // Registering NavigationState as a polymorphic subclass of State lets this entry of the
        // super state's substate map be serialized and restored.
        polymorphic(State::class) {
            subclass(NavigationState::class, NavigationState.serializer())
        }
    }

    /**
     * Navigation never objects to being destroyed.
     */
    override fun askToDestroy(currentState: SuperState): List<Excuse> {
        return emptyList()
    }
}
