/*
 * Builds the app's top-level screen from one shared state inside the Memento theme. Navigation
 * content is padded only on its start and end sides for the navigation bar. A second full-size
 * layer is padded for the status bar on top and the navigation bar below, and centers the overlay
 * and an optional alert. The alert appears while the identity state says the app is too old and
 * that fact is not yet seen. Both the dialog's dismiss action and a tap on its background send the
 * same HideAppTooOldAlertDialog message.
 */
package com.evrinor.memento.client.compose

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLayoutDirection

import com.evrinor.common.client.compose.communicator
import com.evrinor.common.client.compose.overlay.Overlay
import com.evrinor.common.client.compose.shared.DialogBackground
import com.evrinor.common.client.compose.shared.EvriNorAlertDialogComposable
import com.evrinor.common.client.compose.util.LocalInsets
import com.evrinor.common.statemachine.SuperState
import com.evrinor.identity.client.common.statemachine.HideAppTooOldAlertDialog
import com.evrinor.identity.client.common.statemachine.IdentitySubMachine
import com.evrinor.identity.client.compose.screens.registration.createAlertRegardingTheFailure

@Composable
fun MementoUiRoot(
    appState: State<SuperState>,
) {
    // Both ways of closing the alert below go through this one callback.
    val processMessage = communicator()

    MementoTheme {

        // Start and end are resolved in the current layout direction, so in a right-to-left layout
        // the right inset pads the start side.
        Box(modifier = Modifier.padding(start = LocalInsets.current.navigationBarPaddingValues.calculateStartPadding(LocalLayoutDirection.current), end = LocalInsets.current.navigationBarPaddingValues.calculateEndPadding(LocalLayoutDirection.current)), contentAlignment = Alignment.TopStart) {
            MementoNavigationComposable(appState)
        }

        // This layer applies only the top and bottom insets, the opposite of the side-only padding
        // above.
        Box(modifier = Modifier.fillMaxSize()
            .padding(
                top = LocalInsets.current.statusBarPaddingValues.calculateTopPadding(),
                bottom = LocalInsets.current.navigationBarPaddingValues.calculateBottomPadding()
            )
            , contentAlignment = Alignment.Center) {
            Overlay(appState)
            // Reading appState.value here ties this code to the State, so a change to it
            // recomposes the check below.
            val identityState = IdentitySubMachine.getIdentityState(appState.value)

            // The alert needs both flags: appTooOld true and appTooOldSeen false; with appTooOld
            // true and appTooOldSeen true nothing is drawn.
            if (identityState.appTooOld && !identityState.appTooOldSeen) {
                val dialogData = createAlertRegardingTheFailure(
                    rebootApp = true,
                    onDismissAction = {
                        processMessage(HideAppTooOldAlertDialog())
                    }
                )
                // A tap on the background sends the same message as the dismiss action, so both
                // paths close the alert the same way.
                DialogBackground {
                    processMessage(HideAppTooOldAlertDialog())
                }
                EvriNorAlertDialogComposable(
                    dialog = dialogData,
                )
            }
        }
    }
}
