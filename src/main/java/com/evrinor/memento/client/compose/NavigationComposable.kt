/*
 * Chooses which screens to draw from the navigation back stack held inside the shared application
 * state. Each composition reads the navigation sub-state, takes the back stack's peeked token, and
 * maps it to one or two screen composables. Screens are handed the identity or file-storage
 * sub-state taken from the same snapshot. Reading applicationState.value inside the composable
 * means a new application state triggers a fresh composition, and with it a fresh lookup.
 */
package com.evrinor.memento.client.compose

import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import com.evrinor.common.client.ui.NavigationToken
import com.evrinor.common.statemachine.SuperState
import com.evrinor.identity.client.common.statemachine.IdentitySubMachine
import com.evrinor.identity.client.common.ui.CodeEntryScreenNavigationToken
import com.evrinor.identity.client.common.ui.LinkScreenNavigationToken
import com.evrinor.identity.client.common.ui.RegisterScreenNavigationToken
import com.evrinor.identity.client.compose.screens.add_device.AdderAddDeviceScreen
import com.evrinor.identity.client.compose.screens.registration.CodeEntryScreen
import com.evrinor.identity.client.compose.screens.registration.LinkScreen
import com.evrinor.identity.client.compose.screens.registration.RegisterScreen
import com.evrinor.memento.client.common.statemachine.navigation.NavigationSubMachine
import com.evrinor.memento.client.common.statemachine.storage.UserFileStorageSubMachine
import com.evrinor.memento.client.compose.screens.SplashScreenComposable
import com.evrinor.memento.client.compose.screens.file_browser.file_browser_screens.FileBrowserScreen
import com.evrinor.memento.client.compose.screens.settings.MementoSettingsScreen
import com.evrinor.memento.client.compose.screens.welcome.MementoWelcomeScreen
import com.evrinor.memento.common.localization.MementoStrings

@Composable
fun MementoNavigationComposable (
    applicationState: State<SuperState>
) {

    // The navigation sub-state is derived from the current application state value, so it is
    // recomputed on every composition rather than stored here.
    val uiState = NavigationSubMachine.getNavigationState(applicationState.value)
    if (uiState.backStack.isNotEmpty()) {
        // The peeked entry is cast before matching, so an entry that is not a NavigationToken
        // throws instead of reaching the else branch.
        val screenToken = uiState.backStack.peek() as NavigationToken
        when(screenToken) {
            is SplashScreenNavigationToken -> SplashScreenComposable()
            is LinkScreenNavigationToken -> {
                // A new State is built around the identity snapshot each time, so the screen sees
                // changes only when this composable runs again.
                LinkScreen(mutableStateOf(IdentitySubMachine.getIdentityState(applicationState.value)), MementoStrings.mementoLabel)
            }
            is CodeEntryScreenNavigationToken -> {
                CodeEntryScreen(mutableStateOf(IdentitySubMachine.getIdentityState(applicationState.value)), MementoStrings.mementoLabel)
            }
            is RegisterScreenNavigationToken -> {
                RegisterScreen(mutableStateOf(IdentitySubMachine.getIdentityState(applicationState.value)), MementoStrings.mementoLabel)
            }
            is MementoWelcomeScreenNavigationToken -> {
                MementoWelcomeScreen(mutableStateOf(UserFileStorageSubMachine.getUserFileStorageState(applicationState.value)))
            }
            is AdderAddDeviceScreenToken -> {
                // The file browser is emitted first and the add-device screen after it, matching
                // the settings variant below, where the add-device screen sits on top.
                FileBrowserScreen(
                    applicationState = applicationState,
                    storageState = mutableStateOf(UserFileStorageSubMachine.getUserFileStorageState(applicationState.value))
                )
                AdderAddDeviceScreen(mutableStateOf(IdentitySubMachine.getIdentityState(applicationState.value)))

            }

            /**
             * Renders 2 screens: the add device screen is shown on top of the settings screen.
             */
            is AdderAddDeviceScreenInSettingsToken -> {
                // False fills the second argument, which the MementoSettingsScreenToken branch
                // takes from the token's lockToAccounts.
                MementoSettingsScreen(applicationState, false)
                AdderAddDeviceScreen(mutableStateOf(IdentitySubMachine.getIdentityState(applicationState.value)))
            }

            is FileBrowserScreenToken -> {
                FileBrowserScreen(applicationState = applicationState, storageState = mutableStateOf(UserFileStorageSubMachine.getUserFileStorageState(applicationState.value)))
            }

            is MementoSettingsScreenToken -> {
                // The smart cast from the when branch is what makes lockToAccounts readable on
                // screenToken here.
                MementoSettingsScreen(applicationState, screenToken.lockToAccounts)
            }
            else -> {
                // Any token without a branch falls through to here, and the whole navigation state
                // is printed as text.
                Text(text = "Unknown UiScreen: $uiState")
            }
        }
    } else {
        // An empty back stack renders this placeholder text instead of a screen.
        Text(text = "MainScreen")
    }
}
