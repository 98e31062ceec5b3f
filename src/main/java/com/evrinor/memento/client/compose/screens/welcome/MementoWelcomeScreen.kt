/*
 * Builds the welcome screen and two pieces it uses. A scaffold with a localized title bar hosts
 * content that picks a small or a large layout from the space it is given. A drive-choosing dialog
 * card lists local drives: choosing one sends a RequestLocalStorage action through the
 * communicator and then calls the caller's dismiss callback. A horizontally scrolling row shows
 * one tile per storage provider and also scrolls by pointer drag.
 */
package com.evrinor.memento.client.compose.screens.welcome

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Card
import androidx.compose.material.Divider
import androidx.compose.material.Scaffold
import androidx.compose.material.Text
import androidx.compose.material.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.evrinor.common.client.compose.EvriNorColors
import com.evrinor.common.client.compose.EvriNorTextStyles
import com.evrinor.common.client.compose.asPainter
import com.evrinor.common.client.compose.communicator
import com.evrinor.common.client.compose.composeColor
import com.evrinor.common.client.compose.smallOrLarge
import com.evrinor.memento.client.common.statemachine.storage.RequestLocalStorage
import com.evrinor.memento.client.common.statemachine.storage.UserFileStorageState
import com.evrinor.memento.client.common.ui.drawables.MementoDrawables
import com.evrinor.memento.common.components.LocalStorageDriveHelper
import com.evrinor.memento.common.localization.MementoStrings
import com.evrinor.memento.common.usecase.remote_storage.SupportedStorageProviderType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun MementoWelcomeScreen(storageState: State<UserFileStorageState>) {
    val processAction = communicator()
    Scaffold(
        topBar = { TopAppBar(title  = {
            Text(
                text = MementoStrings.mementoWelcomeStrings.welcomeToMemento
            )
        },
        elevation = 10.dp) },
        content = {
                BoxWithConstraints(Modifier.fillMaxSize()) {
                    // The content is an extension on BoxWithConstraintsScope, so it must be called
                    // inside BoxWithConstraints to have the measured size of the scaffold body.
                    MementoWelcomeScreenContent()
                }
        }
    )

}

/**
 * The welcome content in the layout that fits the space it is given.
 */
@Composable
fun BoxWithConstraintsScope.MementoWelcomeScreenContent() {
    // Both layouts are passed as lambdas, so only the one chosen for the current constraints is
    // composed.
    smallOrLarge(small = { MementoWelcomeScreenSmall() }, large = { MementoWelcomeScreenLarge() })
}

/**
 * Both the exit icon and a drive choice end by calling onDismiss. The caller must stop showing the
 * dialog in response, because the card has no visibility state of its own.
 */
@Composable
fun ChooseDriveDialog(onDismiss: () -> Unit) {
    val processAction = communicator()
    // remember has no keys, so the drives are read once when the dialog enters composition. A
    // drive attached while the dialog stays open does not appear until the dialog is composed
    // again.
    val localDrives by remember {
        mutableStateOf(LocalStorageDriveHelper.getAllDrives())
    }
    // The card has a fixed width of 336 dp and is clipped so that its content cannot draw past the
    // rounded corners.
    Card(
        modifier = Modifier.width(336.dp)
            .clip(RoundedCornerShape(10.dp))
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 24.dp, vertical = 16.dp),
            verticalArrangement = Arrangement.SpaceEvenly,
            horizontalAlignment = Alignment.Start
        ) {
            // SpaceBetween puts the title at the start of the row and the exit icon at the end.
            Row(
                modifier = Modifier.fillMaxWidth().padding(bottom = 16.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The title takes 90 percent of the row width and is limited to one ellipsized
                // line, so a long title cannot push the exit icon out of view.
                Text(
                    text = MementoStrings.mementoFileBrowserScreenStrings.addNewSpace,
                    modifier = Modifier.fillMaxWidth(0.9f),
                    color = EvriNorColors.Shade500.composeColor(),
                    lineHeight = 40.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = EvriNorTextStyles.h4
                )
                Image(
                    painter = MementoDrawables.exitIcon.asPainter(),
                    contentDescription = MementoDrawables.exitIcon.description(),
                    modifier = Modifier.align(Alignment.CenterVertically).clickable {
                        // Dismissing only calls back to the caller and sends no action.
                        onDismiss()
                    }
                )
            }

            Card(
            ) {
                LazyColumn {
                    // toList turns the drive collection into a list for items, which emits one row
                    // per drive in that order. An empty collection leaves the list blank.
                    items(localDrives.toList()) {
                        // The row sends the storage request for the tapped drive first and closes
                        // the dialog after, so the choice is dispatched even though the dialog
                        // then goes away.
                        Row(
                            modifier = Modifier.fillMaxWidth()
                                .clickable(onClick = {
                                    processAction(RequestLocalStorage(it))
                                    onDismiss()
                                }).padding(
                                    vertical = 8.dp, horizontal = 24.dp
                                ),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.Start
                        ) {
                            Text(
                                text = "📁",
                                style = EvriNorTextStyles.noDecorationsTitle1,
                                color = EvriNorColors.Primary100.composeColor()
                            )
                            Text(
                                text = it.name,
                                style = EvriNorTextStyles.noDecorationsTitle1,
                                color = EvriNorColors.Shade500.composeColor(),
                                modifier = Modifier.padding(start = 16.dp)
                            )
                        }
                        // A divider follows every drive row, including the last one.
                        Divider(color = EvriNorColors.Shade200.composeColor())
                    }
                }
            }
        }
    }
}

/**
 * The provider tiles in one row that scrolls sideways; a mouse drags it as a finger would.
 */
@Composable
internal fun ProviderTileRow(
    scrollState: LazyListState,
    coroutineScope: CoroutineScope,
    supportedStorageProviders: List<SupportedStorageProviderType>,
    tile: @Composable (SupportedStorageProviderType) -> Unit,
) {
    // A drag delta is positive when the pointer moves right. It is negated so the content follows
    // the pointer: dragging 30 px right scrolls by -30 px, toward earlier tiles. Each delta starts
    // its own coroutine in the given scope.
    val draggableState = rememberDraggableState { delta -> coroutineScope.launch { scrollState.scrollBy(-delta) } }
    // The row is given the caller's scroll state, so the caller can read or drive its position.
    // draggable adds mouse dragging on top of the row's own scrolling.
    LazyRow(state = scrollState, modifier = Modifier.draggable(draggableState, Orientation.Horizontal)) {
        // The tile lambda is invoked once per provider in list order. An empty list gives an empty
        // row.
        items(supportedStorageProviders) { tile(it) }
    }
}
