/*
 * Opens or previews a file chosen in the file browser. Items on a local or Android drive are
 * passed by file id to the external file handler, and any exception from it is printed and shown
 * to the user as an ad hoc error message. Any other item turns on the thumbnail view in the shared
 * UI state and sends a thumbnail request action.
 */
package com.evrinor.memento.client.compose.screens.file_browser.util

import androidx.compose.runtime.MutableState

import com.evrinor.common.client.compose.util.ExternalFileHandler
import com.evrinor.common.statemachine.Action
import com.evrinor.common.statemachine.ShowAdHocMessage
import com.evrinor.memento.client.common.statemachine.storage.UserRequestedShowThumbnail
import com.evrinor.memento.client.compose.screens.file_browser.file_browser_screens.FileBrowserLocalProviders
import com.evrinor.memento.common.localization.MementoStrings
import com.evrinor.memento.common.model.files.AndroidDriveFileLocation
import com.evrinor.memento.common.model.files.LocalDriveFileLocation
import com.evrinor.memento.common.model.files.MementoFile
import com.evrinor.memento.common.model.files.MementoFileItem

fun filePreview(
    mementoItem: MementoFileItem,
    fileHandler: ExternalFileHandler,
    processAction: (Action) -> Unit,
    fileBrowserState: MutableState<FileBrowserLocalProviders.FileBrowserUiState>
) {
    if (mementoItem.location is LocalDriveFileLocation || mementoItem.location is AndroidDriveFileLocation) {
        try {
            fileHandler.handleFile(mementoItem.location.provideFileId())
        } catch (exception: Exception) {
            exception.printStackTrace()
            processAction(ShowAdHocMessage(MementoStrings.mementoFileBrowserScreenStrings.openFileError))
        }
    } else {
        // Copying keeps every other UI state field as it was, and the flag is set before the
        // action is sent.
        fileBrowserState.value = fileBrowserState.value.copy(isThumbnailViewVisible = true)
        //Right now only thumbnails can be shown
        processAction(UserRequestedShowThumbnail(mementoItem as MementoFile))
    }
}
