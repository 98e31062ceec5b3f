/*
 * Shows a framed preview of a file's thumbnail. ThumbnailPreview sizes the frame and supplies the
 * image or message content, and ThumbnailBackground draws the frame with a title row, an exit icon
 * and spacebar handling. The frame starts at a fraction of the available space and switches to a
 * fixed size once loading ends. Closing, by spacebar or the exit icon, hides the thumbnail view in
 * the shared file-browser UI state and sends RemoveThumbnails. When the preview leaves
 * composition, focus goes back to the storage view recorded as focused.
 */
package com.evrinor.memento.client.compose.screens.file_browser.thumbnail

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import coil3.compose.SubcomposeAsyncImage

import com.evrinor.common.client.compose.EvriNorTextStyles
import com.evrinor.common.client.compose.asPainter
import com.evrinor.common.client.compose.communicator
import com.evrinor.common.client.compose.util.ShapeUtil
import com.evrinor.memento.client.common.statemachine.storage.RemoveThumbnails
import com.evrinor.memento.client.common.statemachine.storage.UserFileStorageState
import com.evrinor.memento.client.common.ui.drawables.MementoDrawables
import com.evrinor.memento.client.compose.composeColor
import com.evrinor.memento.client.compose.screens.file_browser.rememberProvidedState
import com.evrinor.memento.client.compose.screens.file_browser.file_browser_screens.FileBrowserLocalProviders
import com.evrinor.memento.common.localization.MementoStrings
import com.evrinor.memento.common.model.files.MementoFile
import com.evrinor.memento.common.ui.MementoColors

/**
 * Requires storageState.thumbnail to be non-null, since it is read with !! both for isSuccess and
 * for the image model; maxWidth is the bound the loaded frame width is capped against.
 */
@Composable
fun ThumbnailPreview(
    file: MementoFile,
    storageState: UserFileStorageState,
    isLargeScreen: Boolean,
    modifier: Modifier = Modifier,
    maxWidth: Dp
) {
    var fileBrowserUiState by rememberProvidedState { FileBrowserLocalProviders.fileBrowserUiStateExtractor() }
    val processAction = communicator()

    // While loading, the frame fills 42% by 60% of the parent on large screens and 90% by 90%
    // otherwise.
    val (imageMaxRelativeWidth, imageMaxRelativeHeight) = if (isLargeScreen) .42f to .6f else .9f to .9f

    // The state object is kept so it can be passed to ThumbnailBackground and written from the
    // image's error slot; isLoaded reads and writes the same state.
    val isLoadedState = remember { mutableStateOf(false) }
    var isLoaded by remember { isLoadedState }
    // The error and failure paths set isLoaded without touching these, so a frame of 600 by 400 dp
    // is what shows in those cases.
    var heightDp by remember { mutableStateOf(400.dp) }
    var widthDp by remember { mutableStateOf(600.dp) }
    // Once loaded, the frame uses the computed width and height; before that it uses the relative
    // fill fractions.
    val mod = if (isLoaded) {
        modifier
            .padding(16.dp)
            .width(widthDp)
            .height(heightDp)
    } else {
        modifier
            .padding(16.dp)
            .fillMaxWidth(imageMaxRelativeWidth)
            .fillMaxHeight(imageMaxRelativeHeight)
    }
    val focusRequester = remember { FocusRequester() }
    val density = LocalDensity.current.density

    // Keyed on Unit, so the effect is set up once; on dispose it refocuses the storage view at
    // focusedStorageViewIndex, and the !! throws if the map has no requester for that index.
    DisposableEffect(key1 = Unit) {
        onDispose {
            fileBrowserUiState.storageFocusRequesterMap[fileBrowserUiState.focusedStorageViewIndex]!!.requestFocus()
        }
    }

    ThumbnailBackground(
        modifier = mod,
        isLoaded = isLoadedState,
        focusRequester = focusRequester,
        name = file.name,
        isSuccess = storageState.thumbnail!!.isSuccess,
        onPreviewKeyEvent = { fileBrowserUiState = fileBrowserUiState.copy(isThumbnailViewVisible = false) ; processAction(RemoveThumbnails) },
        onSuccessComposable = {
            SubcomposeAsyncImage(
                model = storageState.thumbnail!!.getOrThrow(),
                contentDescription = "",
                modifier = Modifier
                        .padding(horizontal = 24.dp)
                        .padding(bottom = 16.dp),
                loading = ComposableSingletonsThumbnail.`lambda-1`,
                error = {
                    Text(
                        text = MementoStrings.mementoFileBrowserScreenStrings.previewNotLoaded,
                        modifier = Modifier
                                .padding(bottom = 16.dp),
                        color = MementoColors.Shade900.composeColor(),
                        maxLines = 1,
                        style = EvriNorTextStyles.h5
                    )
                    isLoadedState.value = true
                },
                onSuccess = { state ->
                    val imageHeight = (state.result.image.height / density).dp
                    val imageWidth = (state.result.image.width / density).dp
                    widthDp = if (isLargeScreen) {
                        // The 48 dp is the 24 dp horizontal image padding on both sides. Example:
                        // an 800 px wide image at density 2 is 400 dp, giving 448 dp, under a cap
                        // of 500 dp when maxWidth is 1000 dp. A 300 px tall image is 150 dp, the
                        // scale is min(1, 400/400) = 1, and the height is 150 + 72 = 222 dp; the
                        // 72 is the 56 dp title row plus 16 dp bottom padding.
                        minOf(imageWidth + 48.dp, maxWidth / 2)
                    } else {
                        // On smaller screens the cap is the whole maxWidth. Example: a 1200 dp
                        // wide image with maxWidth 400 dp gets width 400, so the height is scaled
                        // by 352/1200 before adding 72 dp.
                        minOf(imageWidth + 48.dp, maxWidth)
                    }
                    heightDp = imageHeight * minOf(1f, (widthDp - 48.dp) / imageWidth) + 72.dp
                    isLoaded = true
                },
                contentScale = ContentScale.Fit
            )
        },
        onFailureComposable = {
            Text(
                text = MementoStrings.mementoFileBrowserScreenStrings.previewNotAvailable,
                modifier = Modifier
                        .padding(bottom = 16.dp),
                color = MementoColors.Shade900.composeColor(),
                maxLines = 1,
                style = EvriNorTextStyles.h5
            )
            LaunchedEffect(Unit) {
                // Run in LaunchedEffect(Unit), so the flag is set once, after the failure message
                // first composes, which then reveals the title row and surface background.
                isLoaded = true
            }
        },
        onExit = { fileBrowserUiState = fileBrowserUiState.copy(isThumbnailViewVisible = false) ; processAction(RemoveThumbnails) }
    )
}

/**
 * Draws the preview frame. isLoaded switches on the surface background and the title row, and
 * isSuccess chooses which content slot fills the rest.
 */
@Composable
fun ThumbnailBackground(
    modifier: Modifier,
    isLoaded: MutableState<Boolean>,
    focusRequester: FocusRequester,
    name: String,
    isSuccess: Boolean,
    onPreviewKeyEvent: () -> Unit,
    onSuccessComposable: @Composable () -> Unit,
    onFailureComposable: @Composable () -> Unit,
    onExit: () -> Unit
) {
    // Focus is requested on every layout pass so that key events reach this frame's
    // onPreviewKeyEvent handler.
    Column(
        modifier = modifier
            .onGloballyPositioned { focusRequester.requestFocus() }
            .clip(ShapeUtil.roundedCornerShape)
            .background(if (isLoaded.value) MaterialTheme.colors.surface else Color.Transparent)
            .clickable(false) { }
            .onPreviewKeyEvent {
                // Only a spacebar key-up closes the preview and returns true to consume it; the
                // matching key-down and all other keys return false and go on to other handlers.
                when {
                    it.key == Key.Spacebar && it.type == KeyEventType.KeyUp -> {
                        onPreviewKeyEvent()
                        true
                    }

                    else -> {
                        false
                    }
                }
            }
            .focusRequester(focusRequester)
            .focusable(),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Until loading ends, the frame shows only its content on a transparent background, with
        // no title or exit icon.
        if (isLoaded.value) {
            Row(
                modifier = Modifier.fillMaxWidth().height(56.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically

            ) {
                // The name gets 80% of the row width after the 24 dp start padding and is cut with
                // an ellipsis on one line.
                Text(
                    text = name,
                    modifier = Modifier.fillMaxWidth(0.8f).padding(start = 24.dp),
                    color = MementoColors.Shade900.composeColor(),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = EvriNorTextStyles.h5
                )

                // This inner row fills the remaining width and aligns to the end, which places the
                // exit icon at the right edge.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.Top

                ) {

                    Image(
                        painter = MementoDrawables.exitIcon.asPainter(),
                        contentDescription = MementoDrawables.exitIcon.description(),
                        modifier = Modifier
                                .align(Alignment.CenterVertically)
                                .padding(end = 24.dp)
                                .clickable {
                                    // The caller's onExit does the same as the spacebar path: it
                                    // hides the thumbnail view and sends RemoveThumbnails.
                                    onExit()

                                },
                        colorFilter = ColorFilter.tint(MementoColors.Shade900.composeColor())
                    )
                }
            }
        }
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // isSuccess only picks the slot; inside the success slot the image can still fail to
            // load and show its own error text.
            when {
                isSuccess -> {
                    onSuccessComposable()
                }

                else -> {
                    onFailureComposable()
                }
            }
        }
    }
}
