/*
 * Each request launches a use case in the background and returns the substate unchanged. The
 * outcome comes back later as a success or failure action processed by the super machine, and only
 * an e-mail success changes the state.
 */
package com.evrinor.identity.client.common.statemachine

import com.evrinor.common.statemachine.SuperState

/**
 * The user's e-mail and the deletion of the account. A deleted account leaves this device with no
 * identity, so it is reset.
 */
suspend fun IdentitySubMachine.handleUserOperationAction(
    superstate: SuperState,
    substate: IdentityState,
    identityAction: IdentityUserOperationAction
): IdentityState {
    return when (identityAction) {
        UserRequestedGetUserEmailRequest -> {
            launchUseCaseAndHandleExceptions(failureHandlerBlock = { superMachine.process(GetUserEmailFailure(it.message)) }) {
                superMachine.process(GetUserEmailSuccess(getUserEmailUseCaseUseCase.getUserEmail()))
            }
            substate
        }

        is GetUserEmailSuccess -> substate.copy(userEmail = identityAction.email)

        is GetUserEmailFailure -> substate

        UserRequestedDeleteUserAccount -> {
            launchUseCaseAndHandleExceptions(failureHandlerBlock = { superMachine.process(DeleteUserAccountFailure(it.message)) }) {
                // DeleteUserAccountSuccess is processed only after deleteAccount returns; if
                // deleteAccount throws, the success action is never sent.
                accountDeletionUseCase.deleteAccount()
                superMachine.process(DeleteUserAccountSuccess)
            }
            substate
        }

        DeleteUserAccountSuccess -> {
            // The reset runs in its own launched job, so this branch still returns the current
            // substate at once.
            launchInSubMachineScope { resetDeviceProcessor(this@handleUserOperationAction) }
            substate
        }

        is DeleteUserAccountFailure -> substate
    }
}
