/*
 * Renders the compact welcome screen where the user chooses a storage provider to add.
 * MementoWelcomeScreenSmall lists every provider type except TEST and builds one click handler for
 * them. Remote providers go straight to an OAuth token request. Local storage first passes a
 * permission check, then either picks the only drive or opens ChooseDriveDialog. The amount of
 * heading text shown depends on the available height. The provider tiles come from WelcomeContent,
 * which hands the list to ProviderTileRow with a tile builder based on SelectStorageSmall. Two
 * remembered flags decide whether the permission prompt or the drive dialog is drawn over the
 * layout.
 */
package com.evrinor.memento.client.compose.screens.welcome

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.Card
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.evrinor.common.client.compose.EvriNorTextStyles
import com.evrinor.common.client.compose.asPainter
import com.evrinor.common.client.compose.communicator
import com.evrinor.common.client.compose.util.ShapeUtil
import com.evrinor.memento.client.common.statemachine.storage.RequestLocalStorage
import com.evrinor.memento.client.common.statemachine.storage.RequestOAuthTokenBecauseRemoteAccountIsAdded
import com.evrinor.memento.client.compose.composeColor
import com.evrinor.memento.client.compose.screens.composeDescription
import com.evrinor.memento.client.compose.screens.StoragePermissionComposable
import com.evrinor.memento.client.compose.screens.isAndroidPermissionNeeded
import com.evrinor.memento.common.components.LocalStorageDriveHelper
import com.evrinor.memento.common.localization.MementoStrings
import com.evrinor.memento.common.ui.MementoColors
import com.evrinor.memento.common.usecase.remote_storage.SupportedStorageProviderType
import com.evrinor.utils.Platform
import com.evrinor.utils.PlatformInformation
import kotlinx.coroutines.CoroutineScope

@Composable
fun MementoWelcomeScreenSmall() {

    val processAction = communicator()
    val scrollState = rememberLazyListState()
    val coroutineScope = rememberCoroutineScope()
    // Set when local storage is chosen while the Android permission is still needed, and cleared
    // once the permission block below resolves.
    var localRequestedButNoPermission by remember { mutableStateOf(false) }
    val isAndroidPermissionNeeded = isAndroidPermissionNeeded()

    // The drive list is read once, on first composition, and remember keeps later recompositions
    // from reading it again.
    var localDrives by remember { mutableStateOf(LocalStorageDriveHelper.getAllDrives()) }
    var showDrivePicker by remember { mutableStateOf(false) }


    // TEST never becomes a tile, so the handler's TEST branch is not reachable from this screen.
    val supportedStorageProviders = SupportedStorageProviderType
        .values()
        .filterNot { it == SupportedStorageProviderType.TEST }


    // Keyed on processAction and the permission result, so the lambda is rebuilt when either
    // changes. It reads the state delegates when it is called, so it always sees the current drive
    // list and flags.
    val storageProviderHandler: (SupportedStorageProviderType) -> Unit = remember(processAction, isAndroidPermissionNeeded) {
        {
            when (it) {

                // The three remote providers share one path, and each passes its own type to the
                // OAuth request.
                SupportedStorageProviderType.GOOGLE_GDRIVE,
                SupportedStorageProviderType.MICROSOFT_ONEDRIVE,
                SupportedStorageProviderType.DROPBOX -> {
                    processAction(RequestOAuthTokenBecauseRemoteAccountIsAdded(it))
                }

                SupportedStorageProviderType.LOCAL -> {
                    // While permission is missing, this branch only raises the flag, and drive
                    // selection waits for the permission block further down.
                    if (isAndroidPermissionNeeded) {
                        localRequestedButNoPermission = true
                    } else {
                        // On iOS the drive picker always opens, whatever the number of drives.
                        if (PlatformInformation.currentPlatform == Platform.IOS) {
                            showDrivePicker = true
                        } else { // Several drives: let the user pick one
                            if (localDrives.size > 1) {
                                showDrivePicker = true
                            } else {
                                // Reached with at most one drive, and single() needs exactly one,
                                // so an empty drive list throws here.
                                processAction(RequestLocalStorage(localDrives.single()))
                            }
                        }
                    }
                }

                // Listed so that the when covers every enum value.
                SupportedStorageProviderType.TEST -> throw RuntimeException("TEST storage outside test")
            }
        }
    }
    BoxWithConstraints(
        modifier = Modifier.fillMaxSize().background(composeColor(MementoColors.Shade200)),
        contentAlignment = Alignment.Center
    ) {
        // These constraints choose between three header layouts and scale the title's side
        // padding.
        val height = this.maxHeight
        val width = this.maxWidth

        Column(
            modifier = Modifier,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Spacer(Modifier.height(40.dp))
            // Above 600dp the title, subtitle and instructions all show. From 351dp to 600dp the
            // title is dropped, so 500dp shows only the subtitle and instructions. At 350dp or
            // less only a spacer of 20% of the height comes before the tiles.
            if (height > 350.dp) {
                if (height > 600.dp) {
                    Text(
                        text = MementoStrings.mementoAddRemoteStorageStrings.title,
                        modifier = Modifier
                            .align(Alignment.CenterHorizontally)
                            .padding(horizontal = width / 8)
                            .padding(bottom = 16.dp),
                        style = EvriNorTextStyles.h3,
                        color = MaterialTheme.colors.primary,
                        textAlign = TextAlign.Center,
                        maxLines = 2
                    )
                    Spacer(Modifier.height(32.dp))

                }
                Text(
                    MementoStrings.mementoAddRemoteStorageStrings.subtitle,
                    style = EvriNorTextStyles.h5,
                    modifier = Modifier
                        .align(Alignment.CenterHorizontally)
                        .padding(start = 50.dp, end = 50.dp, bottom = 16.dp),
                    textAlign = TextAlign.Center
                )


                // The fraction is of the height still available to this spacer inside the Column,
                // not of the whole screen.
                Spacer(Modifier.fillMaxHeight(0.1f))
                Text(
                    MementoStrings.mementoAddRemoteStorageStrings.instructions,
                    style = EvriNorTextStyles.body,
                    modifier = Modifier
                        .align(Alignment.CenterHorizontally)
                        .padding(start = 16.dp, end = 16.dp, bottom = 16.dp),
                    textAlign = TextAlign.Center
                )
                Spacer(Modifier.height(24.dp))

            } else {
                Spacer(Modifier.fillMaxHeight(0.2f))
            }

            BoxWithConstraints(
                modifier = Modifier.fillMaxWidth(),
                contentAlignment = Alignment.Center
            ) {
                WelcomeContent(scrollState, coroutineScope, supportedStorageProviders, storageProviderHandler)
            }
        }
        // This runs during composition. If the permission is no longer needed, the flag is cleared
        // and the local path continues straight away. This path checks only the drive count, not
        // the platform.
        if (localRequestedButNoPermission) {
            if (!isAndroidPermissionNeeded) {
                localRequestedButNoPermission = false
                if (localDrives.size > 1) showDrivePicker = true else processAction(RequestLocalStorage(localDrives.single()))
            } else {
                // The first callback only clears the flag and makes no request. The second
                // callback clears the flag and then applies the same rule as above: more than one
                // drive opens the picker, otherwise the single drive is requested.
                StoragePermissionComposable(
                    {
                        localRequestedButNoPermission = false
                    },
                    {
                        localRequestedButNoPermission = false
                        if (localDrives.size > 1) showDrivePicker = true else processAction(RequestLocalStorage(localDrives.single()))
                    }
                )
            }
        }
        // The dialog's callback only hides it again.
        if (showDrivePicker) {
            ChooseDriveDialog(
                {
                    showDrivePicker = false
                }
            )
        }
    }
}


/**
 * Draws one 160dp square card for a provider. The icon, its description and the label all come
 * from composeDescription(), and a click anywhere on the card calls onClick.
 */
@Composable
fun SelectStorageSmall(
    supportedStorageProviderType: SupportedStorageProviderType,
    onClick: () -> Unit
) {
    val roundedCornerShape = ShapeUtil.roundedCornerShape
    Card(
        modifier = Modifier
            .padding(bottom = 40.dp)
            .padding(start = 16.dp)
            .size(160.dp)
            .clickable { onClick() },
        shape = roundedCornerShape,
        backgroundColor = composeColor(MementoColors.Shade200),
        elevation = 6.dp
    ) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center
        ) {
            Image(
                modifier = Modifier.padding(bottom = 8.dp).size(48.dp),
                painter = supportedStorageProviderType.composeDescription().icon.asPainter(),
                contentDescription = supportedStorageProviderType.composeDescription().icon.description(),
            )
            // The label is held to 70% of the card width and at most two lines, so long provider
            // names wrap inside the tile.
            Text(
                text = supportedStorageProviderType.composeDescription().addStorageString(),
                modifier = Modifier.fillMaxWidth(0.7f),
                style = EvriNorTextStyles.body,
                fontWeight = FontWeight.W500,
                textAlign = TextAlign.Center,
                maxLines = 2
            )
        }
    }
}

/**
 * The small layout's provider tiles.
 */
@Composable
fun WelcomeContent(
    scrollState: LazyListState,
    coroutineScope: CoroutineScope,
    supportedStorageProviders: List<SupportedStorageProviderType>,
    storageProviderHandler: (SupportedStorageProviderType) -> Unit,
) {
    // Each tile's click forwards its own provider type to the shared handler built in
    // MementoWelcomeScreenSmall.
    ProviderTileRow(scrollState, coroutineScope, supportedStorageProviders) { SelectStorageSmall(it) { storageProviderHandler(it) } }
}
