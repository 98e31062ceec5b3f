/*
 * Suspending entry point that forwards one action to the global state machine portal.
 */
import com.evrinor.common.statemachine.Action

suspend fun sendToStateMachine(action: Action) {
    stateMachinePortal.send(action)
}
