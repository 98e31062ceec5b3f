/*
 * Hosts the settings screen and picks a small or large layout for it. Both layouts get the same
 * state: identity, payment, user and storage slices taken from the application state. They also
 * share one top-level settings state, so the chosen sub-screen persists across compositions. The
 * screen can be locked to account management, and leaving composition resets the sub-screen to the
 * selection list.
 */
package com.evrinor.memento.client.compose.screens.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import com.evrinor.common.client.compose.smallOrLarge
import com.evrinor.common.client.compose.util.LocalInsets
import com.evrinor.common.statemachine.SuperState
import com.evrinor.identity.client.common.statemachine.IdentitySubMachine
import com.evrinor.memento.client.common.statemachine.memento_user.MementoUserSubMachine
import com.evrinor.memento.client.common.statemachine.storage.UserFileStorageSubMachine
import com.evrinor.payments.client.common.statemachine.PaymentsSubMachine

/**
 * Declared at top level so it outlives any single composition, and every MementoSettingsScreen
 * instance reads and writes the same value.
 */
val settingsScreenStateMutable = mutableStateOf(MementoSettingsScreenState(SubSettingsScreen.SELECTION))

@Composable
fun MementoSettingsScreen(
    applicationState: State<SuperState>,
    lockToAccountSubScreen: Boolean,
    ) {
    // Uses the shared top-level state instead of creating a new one
    val settingsScreenState = remember { settingsScreenStateMutable }
    // Runs on every recomposition while locked and builds a new state from subScreen alone, so any
    // other fields are not carried over as they are by copy.
    if (lockToAccountSubScreen) {
        settingsScreenState.value = MementoSettingsScreenState(subScreen = SubSettingsScreen.ACCOUNT_MANAGEMENT)
    }

    // The constant key means the effect starts once per entry into composition. onDispose then
    // returns the shared state to SELECTION, keeping its other fields, so the next visit opens on
    // the selection list.
    DisposableEffect(true) {
        onDispose {
            settingsScreenState.value = settingsScreenState.value.copy(subScreen = SubSettingsScreen.SELECTION)
        }
    }

    val localInsets = LocalInsets.current
    // The top padding comes from the navigation bar insets, which keeps the content below that
    // area.
    BoxWithConstraints(
        modifier = Modifier
            .padding(top = localInsets.navigationBarPaddingValues.calculateTopPadding())
            .fillMaxSize()
            .background(MaterialTheme.colors.background)
    ) {
        // Both branches read applicationState.value, so a change to the application state
        // recomposes them. Each recomposition also wraps the freshly extracted sub-states in new
        // mutableStateOf holders.
        smallOrLarge(
            small = {
                MementoSettingsScreenSmall(
                    identityState = mutableStateOf(IdentitySubMachine.getIdentityState(applicationState.value)),
                    paymentState = mutableStateOf(PaymentsSubMachine.getPaymentState(applicationState.value)),
                    mementoUserState = mutableStateOf(MementoUserSubMachine.getMementoUserState(applicationState.value)),
                    storageState = mutableStateOf(UserFileStorageSubMachine.getUserFileStorageState(applicationState.value)),
                    settingsScreenStateMutable = settingsScreenState,
                    lockToAccountManagement = lockToAccountSubScreen,
                )
            },
            large = {
                MementoSettingsScreenLarge(
                    identityState = mutableStateOf(IdentitySubMachine.getIdentityState(applicationState.value)),
                    paymentState = mutableStateOf(PaymentsSubMachine.getPaymentState(applicationState.value)),
                    mementoUserState = mutableStateOf(MementoUserSubMachine.getMementoUserState(applicationState.value)),
                    storageState = mutableStateOf(UserFileStorageSubMachine.getUserFileStorageState(applicationState.value)),
                    settingsScreenStateMutable = settingsScreenState,
                    lockToAccountManagement = lockToAccountSubScreen
                )
            }
        )
    }
}
