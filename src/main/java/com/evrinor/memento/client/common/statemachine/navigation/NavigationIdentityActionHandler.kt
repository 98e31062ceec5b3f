/*
 * Maps identity-flow actions onto changes to the navigation back stack and returns the resulting
 * NavigationState. Each handled action runs a short chain of push, remove or removeLast calls and
 * reassigns backStack to each call's result. It then copies the substate with only backStack
 * replaced, so lockToCurrentScreen carries over untouched. The superstate parameter is not read
 * here.
 */
package com.evrinor.memento.client.common.statemachine.navigation

import com.evrinor.common.statemachine.Action
import com.evrinor.common.statemachine.SuperState
import com.evrinor.identity.client.common.statemachine.AddDeviceRequestFailed
import com.evrinor.identity.client.common.statemachine.AdderSideAddedOnboardingPackage
import com.evrinor.identity.client.common.statemachine.ConnectorCodeRequestSuccess
import com.evrinor.identity.client.common.statemachine.InitialDeviceSuccessfullyRegistered
import com.evrinor.identity.client.common.statemachine.NewDeviceOnboardingDone
import com.evrinor.identity.client.common.ui.CodeEntryScreenNavigationToken
import com.evrinor.identity.client.common.ui.RegisterScreenNavigationToken
import com.evrinor.memento.client.compose.AdderAddDeviceScreenInSettingsToken
import com.evrinor.memento.client.compose.AdderAddDeviceScreenToken
import com.evrinor.memento.client.compose.FileBrowserScreenToken
import com.evrinor.memento.client.compose.MementoWelcomeScreenNavigationToken

fun handleIdentityAction(superstate: SuperState, substate: NavigationState, action: Action): NavigationState {
    val newState = when (action) {
        is ConnectorCodeRequestSuccess -> {
            var backStack = substate.backStack
            // A successful connector code request pushes the code entry screen on top of whatever
            // is showing.
            backStack = backStack.push(CodeEntryScreenNavigationToken)
            substate.copy(
                backStack = backStack,
            )
        }
        is InitialDeviceSuccessfullyRegistered -> {
            var backStack = substate.backStack
            // Removal is by token rather than by position, so these entries drop out wherever they
            // sit in the stack before the welcome screen goes on top.
            backStack = backStack.remove(CodeEntryScreenNavigationToken)
            backStack = backStack.remove(RegisterScreenNavigationToken)
            backStack = backStack.push(MementoWelcomeScreenNavigationToken)
            substate.copy(
                backStack = backStack,
            )
        }
        is NewDeviceOnboardingDone -> {
            var backStack = substate.backStack
            // On a non-empty stack the depth stays the same, because the top entry, whatever
            // screen it is, is replaced by the file browser.
            backStack = backStack.removeLast()
            backStack = backStack.push(FileBrowserScreenToken)
            substate.copy(
                backStack = backStack,
            )
        }
        is AdderSideAddedOnboardingPackage -> {
            var backStack = substate.backStack
            // Both adder tokens are removed because the add-device screen may have been opened
            // from either the plain or the settings route.
            backStack = backStack.remove(AdderAddDeviceScreenToken)
            backStack = backStack.remove(AdderAddDeviceScreenInSettingsToken)
            substate.copy(
                backStack = backStack,
            )
        }
        is AddDeviceRequestFailed -> {
            var backStack = substate.backStack
            // This is the same removal as the success case above, so a failed request closes the
            // adder screen just as a completed one does.
            backStack = backStack.remove(AdderAddDeviceScreenToken)
            backStack = backStack.remove(AdderAddDeviceScreenInSettingsToken)
            substate.copy(
                backStack = backStack,
            )
        }
        else -> {
            // Any other action returns the same substate instance unchanged.
            substate
        }
    }
    return newState
}
