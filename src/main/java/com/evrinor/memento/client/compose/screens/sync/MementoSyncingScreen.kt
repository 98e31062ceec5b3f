/*
 * Shows a screen where the user reviews storage account changes found during sync, taken from the
 * `syncedChangesToReview` list of a `UserFileStorageState`. The outer composable chooses a small
 * or large layout and handles the back gesture. Back navigation replaces this screen on the
 * navigation stack and then reports the review as finished. Each storage change is drawn as an
 * item with a header row (icon, title, optional authorize controls) and then status texts. User
 * actions go out as messages through the function that `communicator()` returns; this code never
 * changes the state directly.
 */
package com.evrinor.memento.client.compose.screens.sync

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evrinor.common.client.compose.EvriNorColors
import com.evrinor.common.client.compose.asPainter
import com.evrinor.common.client.compose.communicator
import com.evrinor.common.client.compose.composeColor
import com.evrinor.common.client.compose.smallOrLarge
import com.evrinor.common.client.compose.util.BackHandler
import com.evrinor.common.client.compose.util.LocalInsets
import com.evrinor.common.client.ui.AddToStack
import com.evrinor.common.client.ui.RemoveLastFromStack
import com.evrinor.memento.client.common.statemachine.storage.RequestOAuthTokenSync
import com.evrinor.memento.client.common.statemachine.storage.StorageSyncedChange
import com.evrinor.memento.client.common.statemachine.storage.SyncedChange
import com.evrinor.memento.client.common.statemachine.storage.UserFileStorageState
import com.evrinor.memento.client.common.statemachine.storage.UserReviewedSync
import com.evrinor.memento.client.common.ui.drawables.MementoDrawables
import com.evrinor.memento.client.compose.FileBrowserScreenToken
import com.evrinor.memento.client.compose.MementoTheme
import com.evrinor.memento.client.compose.MementoWelcomeScreenNavigationToken
import com.evrinor.memento.client.compose.screens.settings.MementoSettingsScreenState
import com.evrinor.memento.common.localization.MementoStrings
import com.evrinor.utils.Platform
import com.evrinor.utils.PlatformInformation

/**
 * The settings state is passed only to the small layout. The `showDismiss` flag goes to both
 * layouts, and the list is re-read from `storageState.value` on each recomposition.
 */
@Composable
fun MementoSyncingScreen(
    storageState: State<UserFileStorageState>,
    showDismiss: Boolean = true,
    settingsScreenStateMutable: MutableState<MementoSettingsScreenState>
) {

    val changeList: List<SyncedChange> = storageState.value.syncedChangesToReview

    // Dispatch function for navigation and sync actions; it is also a key of the remembered back
    // callback below.
    val processAction = communicator()

    val insets = LocalInsets.current

    // The small or large layout is picked from the space given to this screen
    BoxWithConstraints(
        modifier = Modifier
            .padding(top = insets.statusBarPaddingValues.calculateTopPadding())
            .fillMaxSize()
            .background(EvriNorColors.Background.composeColor())

    ) {
        // Only the small variant gets `settingsScreenStateMutable`; the large variant takes just
        // the change list and `showDismiss`.
        smallOrLarge(small = {
            MementoSyncingScreenSmall(changeList, showDismiss, settingsScreenStateMutable)
        }) {
            MementoSyncingScreenLarge(changeList, showDismiss)
        }

        // The callback is remembered on `storageState` and `processAction`, so it is rebuilt only
        // when those objects change. Because it reads `storageState.value` when it runs, it still
        // sees the latest storage ids.
        BackHandler(
            onBack = remember(storageState, processAction) {
                {
                    // With no available storage ids there is nothing to browse, so back leads to
                    // the welcome screen; otherwise it leads to the file browser. Both branches
                    // remove the top entry before adding the new token, so this screen is replaced
                    // rather than left underneath.
                    if (storageState.value.availableStorageIds.isEmpty()) {
                        processAction(RemoveLastFromStack)
                        processAction(AddToStack(MementoWelcomeScreenNavigationToken))
                    } else {
                        processAction(RemoveLastFromStack)
                        processAction(AddToStack(FileBrowserScreenToken))
                    }
                    // Sent after the navigation actions in both cases, so leaving by back always
                    // marks the synced changes as reviewed.
                    processAction(UserReviewedSync)
                }
            }
        )
    }

}

/**
 * `index` and `listSize` only decide whether a divider follows the item. For example, with
 * `listSize` 3, items at index 0 and 1 get a divider and index 2 does not.
 */
@Composable
fun SyncChangedItem(
    change: SyncedChange,
    index: Int,
    listSize: Int,
    modifier: Modifier = Modifier
) {
    // Only `StorageSyncedChange` has content here. Any other `SyncedChange` type draws nothing but
    // can still be followed by a divider.
    when (change) {
        is StorageSyncedChange -> {
            StorageChangeItem(change)
        }
    }
    if (index != listSize - 1) {
        Spacer(
            modifier = Modifier
                .padding(top = 24.dp, bottom = 16.dp)
                .fillMaxWidth()
                .height(2.dp)
                .background(EvriNorColors.Shade200.composeColor())
        )
    }
}

/**
 * Lays out a header row, then a description chosen by `changeType`, then an optional browser hint
 * and an optional error line. All of it is driven by flags on the change object.
 */
@Composable
fun StorageChangeItem(
    change: StorageSyncedChange,
) {
    val processAction = communicator()

    Column() {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // `userActionRequired` selects the icon, its content description, the title and
            // whether the authorize controls appear. These four checks must stay in agreement.
            val painter = if (change.userActionRequired) {
                MementoDrawables.circleWavyCheckMark.asPainter()
            } else {
                MementoDrawables.handWaving.asPainter()
            }
            val contentDescription = if (change.userActionRequired) {
                MementoDrawables.circleWavyCheckMark.description()
            } else {
                MementoDrawables.handWaving.description()
            }
            Image(
                painter = painter,
                contentDescription = contentDescription,
                modifier = Modifier.size(24.dp),
                colorFilter = ColorFilter.tint(EvriNorColors.Shade500.composeColor())
            )
            val title = if (change.userActionRequired) {
                MementoStrings.mementoSyncChangesStrings.authorizationItemTitle
            } else {
                MementoStrings.mementoSyncChangesStrings.changeItemTitle
            }
            Text(
                text = title,
                modifier = Modifier.padding(start = 8.dp),
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
                color = EvriNorColors.Shade500.composeColor(),
                lineHeight = 20.sp,
            )

            // The weighted spacer takes the leftover width and pushes the buttons to the end of
            // the row.
            Spacer(modifier = Modifier.weight(1f))

            if (change.userActionRequired) {
                // Sends `RequestOAuthTokenSync` with the change's remote storage id and
                // credentials. It is disabled while `tokenAvailable` is true. `defaultMinSize` of
                // 1.dp together with a fixed 24.dp height lets the button shrink below Material's
                // default minimum size.
                Button(
                    onClick = {
                        processAction(
                            RequestOAuthTokenSync(
                                change.mementoRemoteStorageId,
                                change.storageProviderCredentials,
                            )
                        )
                    },
                    modifier = Modifier
                        .defaultMinSize(
                            minWidth = 1.dp,
                            minHeight = 1.dp
                        )
                        .heightIn(24.dp, 24.dp),
                    enabled = !change.tokenAvailable,
                    colors = ButtonDefaults.buttonColors(backgroundColor = EvriNorColors.Primary100.composeColor()),
                    contentPadding = PaddingValues(0.dp, 0.dp),
                    content = {
                        Text(
                            text = MementoStrings.mementoSyncChangesStrings.authorize,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Medium,
                            lineHeight = 16.sp,
                            color = MementoTheme.colors.onSecondary,
                        )
                    }
                )

                // While a token is available, a second enabled button with a spinner appears next
                // to the disabled one. Its click sends the same `RequestOAuthTokenSync` again.
                if (change.tokenAvailable) {
                    Button(
                        onClick = {
                            processAction(
                                RequestOAuthTokenSync(
                                    change.mementoRemoteStorageId,
                                    change.storageProviderCredentials,
                                )
                            )
                        },
                        modifier = Modifier
                            .padding(8.dp)
                            .defaultMinSize(
                                minWidth = 1.dp,
                                minHeight = 1.dp
                            )
                            .heightIn(24.dp, 24.dp),
                        colors = ButtonDefaults.buttonColors(backgroundColor = EvriNorColors.Primary100.composeColor()),
                        contentPadding = PaddingValues(0.dp, 0.dp),
                        content = {
                            Row {
                                // `fillMaxHeight` makes the spinner as tall as the button's fixed
                                // 24.dp height, with a width of 16.dp.
                                CircularProgressIndicator(modifier = Modifier.fillMaxHeight().width(16.dp), strokeWidth = 2.dp)
                            }
                        }
                    )
                }
            }
        }



        // The body text depends on `changeType`: `REMOVED` and `ADDED` each build a message from
        // the storage type and the account's friendly name.
        when (change.changeType) {
            StorageSyncedChange.ChangeType.REMOVED -> {
                Text(
                    text = MementoStrings.mementoSyncChangesStrings.accountRemoved(change.storageType, change.accountFriendlyName),
                    modifier = Modifier
                        .padding(8.dp)
                )
            }
            StorageSyncedChange.ChangeType.ADDED -> {
                // When authorization is required, the authorization-needed string is concatenated
                // straight onto the added-account message, with no separator inserted here.
                val changeText = if (change.userActionRequired) {
                    MementoStrings.mementoSyncChangesStrings.accountAdded(change.storageType, change.accountFriendlyName) +
                    MementoStrings.mementoSyncChangesStrings.authorizationNeeded
                } else {
                    MementoStrings.mementoSyncChangesStrings.accountAdded(change.storageType, change.accountFriendlyName)
                }
                Text(
                    text = changeText,
                )
            }
        }

        // The hint to check the browser appears only on the JVM platform, and only while a token
        // is available and the change is not dismissed.
        if (change.tokenAvailable && !change.dismissed && PlatformInformation.currentPlatform == Platform.JVM) {
            Text(
                text = MementoStrings.mementoSyncChangesStrings.checkBrowser,
                modifier = Modifier
                    .padding(8.dp),
                color = EvriNorColors.Primary500.composeColor(),
            )
        }

        // Null and empty error messages both hide this line, so an empty string never takes up
        // space.
        if (!change.errorMessage.isNullOrEmpty()) {
            Text(
                text = change.errorMessage,
                modifier = Modifier
                    .padding(8.dp),
                color = EvriNorColors.Primary500.composeColor(),
            )
        }
    }

}
