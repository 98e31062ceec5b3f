/*
 * Builds the account settings page and the small helpers it calls. The composable launches one
 * effect that asks once for the e-mail and then loops on refreshMementoUser, so the user and
 * device-limit data keep arriving in the identity and memento states it reads on each
 * recomposition. Every user choice leaves the page as an action sent through the communicator.
 * Removers are requested before the navigation lock is released, and deletion is sent only after
 * DeleteAccountDialog accepts. Going back writes the SELECTION sub-screen into the shared settings
 * state.
 */
package com.evrinor.memento.client.compose.screens.settings.subscreens

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.unit.dp
import com.evrinor.common.client.compose.EvriNorColors
import com.evrinor.common.client.compose.EvriNorTextStyles
import com.evrinor.common.client.compose.asPainter
import com.evrinor.common.client.compose.communicator
import com.evrinor.common.client.compose.composeColor
import com.evrinor.common.statemachine.Action
import com.evrinor.identity.client.common.statemachine.GetUsersDevicesLimit
import com.evrinor.identity.client.common.statemachine.IdentityState
import com.evrinor.identity.client.common.statemachine.UserRequestedDeleteUserAccount
import com.evrinor.identity.client.common.statemachine.UserRequestedGetUserEmailRequest
import com.evrinor.identity.client.compose.drawables.IdentityDrawables
import com.evrinor.memento.client.common.statemachine.memento_user.MementoUserState
import com.evrinor.memento.client.common.statemachine.memento_user.RetrieveMementoUser
import com.evrinor.memento.client.common.statemachine.memento_user.ShowDeviceRemover
import com.evrinor.memento.client.common.statemachine.memento_user.ShowStorageRemover
import com.evrinor.memento.client.common.statemachine.navigation.ReleaseNavigationLock
import com.evrinor.memento.client.compose.screens.payments.SubscriptionManagement
import com.evrinor.memento.client.compose.screens.settings.MementoSettingsScreenState
import com.evrinor.memento.client.compose.screens.settings.SubSettingsScreen
import com.evrinor.memento.common.localization.MementoStrings
import com.evrinor.payments.client.common.statemachine.PaymentState
import com.evrinor.payments.model.MementoSubscriptionsProducts
import kotlinx.coroutines.delay

// Re-requests the user and the device limit every 10 seconds until the coroutine is cancelled
internal suspend fun refreshMementoUser(processAction: (Action) -> Unit) {
    // The loop has no exit of its own; it ends only when delay throws on cancellation of the
    // calling coroutine, for example when the LaunchedEffect leaves composition.
    while (true) {
        println("Refreshing memento user")
        processAction(RetrieveMementoUser)
        processAction(GetUsersDevicesLimit)
        delay(10_000)
    }
}

/**
 * The remover request is sent first and the lock release second, in that fixed order; the device
 * variant below follows the same pattern.
 */
internal fun showStorageRemoverAndRelease(processAction: (Action) -> Unit) {
    processAction(ShowStorageRemover)
    processAction(ReleaseNavigationLock)
}

internal fun showDeviceRemoverAndRelease(processAction: (Action) -> Unit) {
    processAction(ShowDeviceRemover)
    processAction(ReleaseNavigationLock)
}

/**
 * The account page: the account's e-mail, its plan and the plans on offer, and the deletion of the
 * account after a confirmation. While the navigation is locked here (the account holds more
 * storages or devices than its plan allows), it also leads back to the storage or device remover.
 */
@Composable
fun AccountManagementSubScreenContent(
    identityState: State<IdentityState>,
    paymentState: State<PaymentState>,
    mementoUserState: State<MementoUserState>,
    settingsScreenStateMutable: MutableState<MementoSettingsScreenState>,
    isSmall: Boolean = false,
    lockToAccountManagement: Boolean = false,
) {
    // processAction is the one sink for every action on this page, including those passed to the
    // helpers above.
    val processAction = communicator()
    val strings = MementoStrings.accountManagementStrings
    // Dialog visibility is local UI state kept across recompositions by remember; it is reset both
    // on dismiss and on accept.
    var showDeleteDialog by remember { mutableStateOf(false) }
    // The e-mail once, the user and the device limit every 10 s while the page is shown.
    LaunchedEffect(true) {
        // The constant key starts the effect once per entry into composition, and recomposition
        // does not restart it; since refreshMementoUser never returns, the e-mail request must
        // come before it.
        processAction(UserRequestedGetUserEmailRequest)
        refreshMementoUser(processAction)
    }
    // Back navigation is offered only on small layouts that are not locked here: isSmall=true with
    // lockToAccountManagement=false gives true, and every other pair gives false.
    val canGoBack = isSmall && !lockToAccountManagement
    Box {
        Column(Modifier.padding(start = 24.dp, top = 24.dp, end = 24.dp).widthIn(min = 100.dp, max = 816.dp).verticalScroll(rememberScrollState())) {
            Row(
                modifier = Modifier.clickable {
                    // The whole row is clickable but does nothing unless canGoBack; copy keeps
                    // every other field of the settings state and swaps only the sub-screen.
                    if (canGoBack) settingsScreenStateMutable.value = settingsScreenStateMutable.value.copy(subScreen = SubSettingsScreen.SELECTION)
                },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                if (canGoBack) {
                    Image(
                        painter = IdentityDrawables.arrowLeftLarge.asPainter(),
                        contentDescription = IdentityDrawables.arrowLeftLarge.description(),
                        modifier = Modifier.padding(end = 16.dp).sizeIn(maxHeight = 24.dp),
                        colorFilter = ColorFilter.tint(EvriNorColors.Shade600.composeColor)
                    )
                }
                Text(strings.title, color = EvriNorColors.Primary800.composeColor, style = EvriNorTextStyles.h4)
            }
            MementoText("\n" + strings.aboutText)
            Text(strings.accountEmail, Modifier.padding(top = 24.dp), color = EvriNorColors.Shade600.composeColor, style = EvriNorTextStyles.h5)
            // The loading text shows while userEmail is still null, that is, until the e-mail
            // request is answered.
            MementoText(identityState.value.userEmail ?: strings.loadingEmail)
            // The plan line is left out entirely while mementoUser is null.
            mementoUserState.value.mementoUser?.let { user ->
                val plan = when (MementoSubscriptionsProducts.Version1.fromProduct(user.subscription?.product)) {
                    MementoSubscriptionsProducts.Version1.FREE -> strings.free
                    MementoSubscriptionsProducts.Version1.PERSONAL -> strings.personal
                    MementoSubscriptionsProducts.Version1.PROFESSIONAL -> strings.professional
                    MementoSubscriptionsProducts.Version1.SUSPENDED -> strings.subscriptionSuspended
                }
                Text(strings.yourSubscription(plan), Modifier.padding(vertical = 24.dp), style = EvriNorTextStyles.body)
            }
            SubscriptionManagement(paymentState, mementoUserState)
            // These buttons appear only while the page is locked and the matching over-limit flag
            // is set; both flags come from the refreshed memento state, so a button disappears
            // once a refresh clears its flag.
            if (lockToAccountManagement && mementoUserState.value.storagesOverLimit) {
                TextButton(onClick = { showStorageRemoverAndRelease(processAction) }) {
                    Text(MementoStrings.mementoAddRemoteStorageStrings.storagesLimitTitle)
                }
            }
            if (lockToAccountManagement && mementoUserState.value.devicesOverLimit) {
                TextButton(onClick = { showDeviceRemoverAndRelease(processAction) }) {
                    Text(MementoStrings.mementoDeviceManagementStrings.limitTitle)
                }
            }
            Text(strings.doneWithMemento, Modifier.padding(top = 32.dp), color = EvriNorColors.Shade600.composeColor, style = EvriNorTextStyles.h5)
            TextButton(onClick = { showDeleteDialog = true }) {
                Text(strings.deleteAccount, color = EvriNorColors.Error700.composeColor)
            }
        }
        // The dialog is drawn inside the Box after the Column, so it is layered over the page
        // content.
        if (showDeleteDialog) {
            // Accepting hides the dialog first and then sends the deletion request; dismissing
            // only hides it.
            DeleteAccountDialog(onDismiss = { showDeleteDialog = false }, onAccept = {
                showDeleteDialog = false
                processAction(UserRequestedDeleteUserAccount)
            })
        }
    }
}
