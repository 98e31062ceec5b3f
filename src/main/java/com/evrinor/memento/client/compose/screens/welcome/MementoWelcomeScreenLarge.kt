/*
 * Draws the large-screen welcome layout: a centered card holding the storage provider choices,
 * plus a permission prompt or drive picker that may follow a choice. MementoWelcomeScreenLarge
 * keeps remembered state: a pending local request waiting for permission, the local drive list,
 * and whether the drive picker is shown. It builds one handler and passes it to the card content.
 * For remote providers the handler sends an OAuth token request through the communicator. For
 * local storage it waits for permission, opens the picker, or sends RequestLocalStorage for the
 * only drive. SelectStorageLarge draws one clickable tile for a provider.
 */
package com.evrinor.memento.client.compose.screens.welcome

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredHeightIn
import androidx.compose.foundation.layout.requiredWidthIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Card
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.evrinor.common.client.compose.EvriNorTextStyles
import com.evrinor.common.client.compose.asPainter
import com.evrinor.common.client.compose.communicator
import com.evrinor.common.client.compose.util.ShapeUtil
import com.evrinor.memento.client.common.statemachine.storage.RequestLocalStorage
import com.evrinor.memento.client.common.statemachine.storage.RequestOAuthTokenBecauseRemoteAccountIsAdded
import com.evrinor.memento.client.compose.composeColor
import com.evrinor.memento.client.compose.screens.StoragePermissionComposable
import com.evrinor.memento.client.compose.screens.composeDescription
import com.evrinor.memento.client.compose.screens.isAndroidPermissionNeeded
import com.evrinor.memento.common.components.LocalStorageDriveHelper
import com.evrinor.memento.common.ui.MementoColors
import com.evrinor.memento.common.usecase.remote_storage.SupportedStorageProviderType
import com.evrinor.utils.Platform
import com.evrinor.utils.PlatformInformation

import kotlinx.coroutines.CoroutineScope

@Composable
fun MementoWelcomeScreenLarge() {
    val processAction = communicator()
    val scrollState: LazyListState = rememberLazyListState()
    val coroutineScope: CoroutineScope = rememberCoroutineScope()
    // Set when local storage is chosen while the Android permission is still needed; it is cleared
    // on denial, on a granted request, or once the permission stops being needed.
    var localRequestedButNoPermission by remember { mutableStateOf(false) }

    val isAndroidPermissionNeeded = isAndroidPermissionNeeded()
    // Read once on first composition and never reassigned here, so the list is not refreshed for
    // later recompositions.
    var localDrives by remember {
        mutableStateOf(LocalStorageDriveHelper.getAllDrives())
    }

    var showDrivePicker by remember {
        mutableStateOf(false)
    }

    // TEST is removed so that the handler's throwing branch cannot be reached from this list.
    val supportedStorageProviders = SupportedStorageProviderType.values().filterNot {
        it == SupportedStorageProviderType.TEST
    }

    // Keyed on the permission flag so that the lambda is rebuilt with the current value. The drive
    // list and the two flags are read through state delegates, so each call sees their current
    // values.
    val storageProviderHandler = remember(processAction, isAndroidPermissionNeeded) {
        { supportedStorageProviderType: SupportedStorageProviderType ->
            when (supportedStorageProviderType) {
                SupportedStorageProviderType.GOOGLE_GDRIVE,
                SupportedStorageProviderType.MICROSOFT_ONEDRIVE,
                SupportedStorageProviderType.DROPBOX -> {
                    processAction.invoke(RequestOAuthTokenBecauseRemoteAccountIsAdded(supportedStorageProviderType))
                }

                SupportedStorageProviderType.LOCAL -> {
                    if (isAndroidPermissionNeeded) {
                        localRequestedButNoPermission = true
                    } else {
                        // On iOS the picker opens whatever the drive count is.
                        if (PlatformInformation.currentPlatform == Platform.IOS) {
                            showDrivePicker = true
                        } else {
                            // Several drives need a choice; otherwise single() requires exactly
                            // one drive, and an empty list makes it throw.
                            if (localDrives.size > 1) {
                                showDrivePicker = true
                            } else {
                                val drive = localDrives.single()
                                processAction.invoke(RequestLocalStorage(drive))
                            }
                        }
                    }
                }

                // Only reachable if a caller passes TEST directly.
                SupportedStorageProviderType.TEST -> throw RuntimeException("TEST storage outside test")
            }
        }
    }


    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize(),
        contentAlignment = Alignment.Center
    ) {
        // These are fractions of the parent size. requiredWidthIn and requiredHeightIn raise the
        // result to at least 690dp, even beyond the parent's bounds. For example, 0.33 × 1920dp is
        // 633.6dp, which becomes 690dp, and 0.7 × 900dp is 630dp, which becomes 690dp.
        val adaptiveCardWidth = 0.33f

        val adaptiveCardHeight = 0.7f
        // The full available height from BoxWithConstraints, passed on to the content rather than
        // the card's own height.
        val parentBoxHeight = maxHeight

        val shape = RoundedCornerShape(24.dp)
        Card(
            modifier = Modifier
                .padding(bottom = 10.dp)
                .fillMaxWidth(adaptiveCardWidth)
                .fillMaxHeight(adaptiveCardHeight)
                .requiredWidthIn(
                    min = 690.dp
                )
                .requiredHeightIn(
                    min = 690.dp
                ),
            shape = shape,
        ) {
            // The content function returns a composable lambda, and the trailing () invokes it
            // immediately inside the card.
            MementoWelcomeScreenLargeContent(parentBoxHeight, scrollState, coroutineScope, supportedStorageProviders, storageProviderHandler)()
        }




        // Once the permission is no longer needed, the next recomposition clears the pending
        // request and opens the drive picker for several drives, else selects the single one.
        if (localRequestedButNoPermission) {
            if (isAndroidPermissionNeeded.not()) {
                localRequestedButNoPermission = false
                if (localDrives.size > 1) showDrivePicker = true else processAction.invoke(RequestLocalStorage(localDrives.single()))
            } else {
                // Shows the permission prompt while the permission is still needed. Both callbacks
                // clear the pending flag. On a granted request, the drive-count choice is repeated
                // the same way as in the handler's non-iOS branch.
                val onPermissionDenied = remember {
                    {
                        localRequestedButNoPermission = false
                    }
                }
                val onPermissionRequested = remember(processAction) {
                    {
                        localRequestedButNoPermission = false
                        if (localDrives.size > 1) showDrivePicker = true else processAction.invoke(RequestLocalStorage(localDrives.single()))
                    }
                }
                StoragePermissionComposable(onPermissionDenied, onPermissionRequested)
            }
        }

        // The dialog stays up until its dismiss callback resets the flag.
        if (showDrivePicker) {
            val onDismiss = remember {
                {
                    showDrivePicker = false
                }
            }
            ChooseDriveDialog(onDismiss)
        }




    }

}

/**
 * Draws a 248dp tile with an icon and a label of up to two lines, both taken from the provider's
 * composeDescription(). The click lambda is remembered per onClick, so the clickable modifier
 * keeps the same lambda across recompositions.
 */
@Composable
fun SelectStorageLarge(
    supportedStorageProviderType: SupportedStorageProviderType,
    onClick: () -> Unit,
) {
    val backgroundColor = MementoColors.Shade200.composeColor()
    val roundedCornerShape = ShapeUtil.roundedCornerShape


    Card(
        modifier = Modifier
            .padding(bottom = 40.dp)
            .padding(horizontal = 16.dp)
            .size(248.dp)
            .clickable(
                onClick = remember(onClick) {
                    { onClick.invoke() }
                }
            ),
        shape = roundedCornerShape,
        backgroundColor = backgroundColor,
        elevation = 6.dp,
    ) {
        Column(
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {

            // The painter is built in the scope of the description's icon, and the same icon's
            // description() supplies the accessibility text.
            Image(
                painter = with(supportedStorageProviderType.composeDescription().icon) {
                    asPainter()
                },
                contentDescription = supportedStorageProviderType.composeDescription().icon.description(),
                modifier = Modifier
                    .padding(bottom = 24.dp)
                    .size(64.dp)
            )

            // The label is half the tile's width and centered, so longer provider names wrap onto
            // the second line.
            Text(
                text = supportedStorageProviderType.composeDescription().addStorageString(),
                modifier = Modifier
                    .fillMaxWidth(0.5f),
                textAlign = TextAlign.Center,
                maxLines = 2,
                style = EvriNorTextStyles.h5
            )
        }
    }
}
