/*
 * Draws one segment of a folder path as a clickable row showing the folder name followed by a
 * chevron icon. A tap sends UserSelectedFolderForListView with the node through the communicator,
 * then hands the same node to the caller's onClick. The isLast flag switches the styling: earlier
 * segments get a lighter name and a visible right chevron, while the final segment gets a darker
 * name and a down chevron.
 */
package com.evrinor.memento.client.compose.screens.file_browser.file_browser_screens.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp

import com.evrinor.common.client.compose.asPainter
import com.evrinor.common.client.compose.communicator
import com.evrinor.memento.client.common.statemachine.storage.PresentableFileItemNode
import com.evrinor.memento.client.common.statemachine.storage.UserSelectedFolderForListView
import com.evrinor.memento.client.common.ui.drawables.MementoDrawables
import com.evrinor.memento.client.compose.composeColor
import com.evrinor.memento.client.compose.screens.file_browser.rememberProvidedState
import com.evrinor.memento.client.compose.screens.file_browser.file_browser_screens.FileBrowserLocalProviders
import com.evrinor.memento.common.ui.MementoColors

@Composable
fun BreadCrumb(
    breadCrumb: PresentableFileItemNode,
    isLast: Boolean = false,
    onClick: (PresentableFileItemNode) -> Unit,
) {
    // The communicator is obtained during composition so the click lambda below can call it later.
    val communicator = communicator()
    val storageId = breadCrumb.mementoFileItem.storageControllerId
    val fileBrowserUiState by rememberProvidedState { FileBrowserLocalProviders.fileBrowserUiStateExtractor() }
    val storageSettingsUi: FileBrowserLocalProviders.StorageUiSettings? = fileBrowserUiState.storageUiSettingsMap[storageId]
    // Because clickable sits after fillMaxHeight, the tap target spans the row's full height, not
    // just the text.
    Row(
        modifier = Modifier.fillMaxHeight().clickable {
            // The selection event is dispatched before the caller's callback, so onClick runs
            // after the communicator call has returned.
            communicator(UserSelectedFolderForListView(breadCrumb))
            onClick(breadCrumb)
        },
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The column fills the row's height and centres the name vertically, matching the
        // chevron's vertical centring.
        Column(
            modifier = Modifier.fillMaxHeight(),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                modifier = Modifier.wrapContentHeight(),
                text = breadCrumb.mementoFileItem.name,
                color = if (!isLast) {
                    MementoColors.Shade600.composeColor()
                } else {
                    MementoColors.Shade800.composeColor()
                },
                fontSize =  14.sp,
                lineHeight =  20.sp,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center,
            )
        }
        // The painter, content description and tint all switch on isLast together, so the icon and
        // its description stay paired.
        Image(
            painter =  if (!isLast) { MementoDrawables.chevronRight.asPainter() } else { MementoDrawables.chevronDown.asPainter()},
            contentDescription = if (!isLast) { MementoDrawables.chevronRight.description() } else { MementoDrawables.chevronDown.description()},
            colorFilter = ColorFilter.tint(
                if (!isLast) {
                    MementoColors.Shade600.composeColor()
                } else {
                    // ColorFilter.tint blends with SrcIn by default, so a transparent tint draws
                    // the down chevron invisibly while it still takes up its width in the row.
                    Color.Transparent
                }
            )
        )
    }
}
