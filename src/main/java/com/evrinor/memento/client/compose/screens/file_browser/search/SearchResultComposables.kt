/*
 * Builds the Compose pieces of the file-browser search results: a header row for each storage
 * provider, a clickable card for each result, and a placeholder row while a provider's results are
 * pending. The composables hold no state of their own. Callers pass in the provider's type and
 * display name, result counts, the expanded flag and the search-done flag, and get clicks back
 * through onClick lambdas. The header's caret only reports a click, so the caller owns the
 * expanded state and must flip showResults itself for the arrow to change.
 */
package com.evrinor.memento.client.compose.screens.file_browser.search

import com.evrinor.common.client.compose.composeColor
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.evrinor.common.client.compose.EvriNorColors
import com.evrinor.common.client.compose.EvriNorTextStyles
import com.evrinor.common.client.compose.asPainter
import com.evrinor.common.client.compose.util.ShapeUtil
import com.evrinor.common.localization.EvriNorStrings
import com.evrinor.memento.client.common.statemachine.storage.StorageIdTypeAndDisplayName
import com.evrinor.memento.client.common.ui.drawables.MementoDrawables
import com.evrinor.memento.client.common.util.FileExtensionToDrawable
import com.evrinor.memento.client.compose.composeColor
import com.evrinor.memento.client.compose.screens.getIconForController
import com.evrinor.memento.client.compose.ui.util.LoadingMementoAnimation
import com.evrinor.memento.common.model.files.MementoSearchResult
import com.evrinor.memento.common.ui.MementoColors

import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

/**
 * isSearchDone defaults to false, so a caller that omits it always sees the loading animation
 * beside the count badge.
 */
@Composable
fun StorageProviderHeader(
    controllerAndDisplayName: StorageIdTypeAndDisplayName,
    numberOfResults: Int,
    showResults: Boolean,
    isSearchDone: Boolean = false,
    onClick: () -> Unit
) {
    Row(
        modifier = Modifier
            .padding(vertical = 16.dp)
            .height(24.dp)
            .fillMaxWidth(1.0f),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f, fill = false) lets this group shrink when space is tight but never stretch,
        // so SpaceBetween keeps the caret pinned to the right edge and always visible.
        Row(
            modifier = Modifier.weight(1.0f, false),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            Image(
                painter = getIconForController(controllerAndDisplayName.storageType).asPainter(),
                contentDescription = getIconForController(controllerAndDisplayName.storageType).description(),
                modifier = Modifier
                    .size(24.dp)
            )
            // The weight lets the name take only the space left after the icon, badge and
            // animation, so long names are cut to one ellipsized line instead of pushing the badge
            // out. The -2dp offset nudges the text up because this inner row aligns its children
            // to Top.
            Text(
                text = controllerAndDisplayName.displayName,
                modifier = Modifier
                    .offset(y = -2.dp)
                    .weight(1f, false),
                color = EvriNorColors.Shade800.composeColor(),
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Start,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                softWrap = false
            )
            // The badge is vertically centred by hand inside the 24dp header (4dp top padding +
            // 16dp height leaves 4dp below). Its 8dp corner radius is half of that 16dp height,
            // which gives fully rounded pill ends.
            Box(
                modifier = Modifier
                    .padding(top = 4.dp)
                    .height(16.dp)
                    .background(
                        EvriNorColors.Shade500.composeColor(),
                        RoundedCornerShape(8.dp)
                    ),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = numberOfResults.toString(),
                    modifier = Modifier
                        .padding(horizontal = 4.dp),
                    color = EvriNorColors.Shade800.composeColor(),
                    style = EvriNorTextStyles.bodyXSmall
                )
            }
            // The animation shows only until the caller reports the search as finished.
            if (!isSearchDone) {
                LoadingMementoAnimation()
            }
        }
        // Up means the results are expanded and down means collapsed; the content description is
        // picked from the same flag so it matches the icon.
        val painter = if(showResults) MementoDrawables.caretUp.asPainter() else MementoDrawables.caretDown.asPainter()
        // Only the caret is clickable, not the whole header row.
        Image(
            painter = painter,
            contentDescription = if (showResults) MementoDrawables.caretUp.description() else MementoDrawables.caretDown.description(),
            modifier = Modifier
                .padding(start = 8.dp)
                .size(24.dp)
                .clickable {
                    onClick()
                }
        )
    }
}

/**
 * Besides the card, this emits an 8dp spacer into the caller's layout, so consecutive results are
 * separated without extra spacing from the caller.
 */
@Composable
fun SingleSearchResult(item: MementoSearchResult, onClick: () -> Unit) {


    // Because clickable comes before clip, the click indication is not clipped to the rounded
    // shape. Only the background, which comes after the clip, gets the rounded corners, and the
    // padding then insets the content inside it.
    Row(
        modifier = Modifier.fillMaxWidth()
            .clickable { onClick() }
            .clip(ShapeUtil.roundedCornerShape)
            .background(MementoColors.Shade200.composeColor())
            .padding(horizontal = 16.dp, vertical = 8.dp)
        ,
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The text column takes 95% of the card width; the remaining 5% goes to the chevron column
        // below, which fills whatever space is left.
        Column(
            modifier = Modifier.fillMaxWidth(0.95f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The localized path label is joined to the result's descriptive path with ": ".
            Text(
                text = EvriNorStrings.commonStrings.path + ": ${item.resultLocation.provideDescriptivePath()}",
                color = EvriNorColors.Shade900.composeColor(),
                fontSize = 12.sp
            )
            // The date line appears only when lastTouched is non-null. The instant is converted in
            // the device's current default time zone and only the calendar date is kept, printed
            // in ISO year-month-day form, so the same result can show a different day on devices
            // in different zones.
            item.lastTouched?.let {
                Text(
                    text = it
                        .toLocalDateTime(TimeZone.currentSystemDefault()).date.toString(),
                    color = EvriNorColors.Shade900.composeColor(),
                    fontSize = 12.sp
                )
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                // The two branches are complementary, so exactly one icon is drawn. Files get
                // whatever FileExtensionToDrawable returns for the item, and folders get the
                // folder icon.
                when {
                    !item.isFolder -> {
                        val drawable = FileExtensionToDrawable.getFileDrawable(item)
                        Image(
                            painter = drawable.asPainter(),
                            contentDescription = drawable.description(),
                            modifier = Modifier
                                .align(Alignment.CenterVertically)
                                .padding(end = 16.dp)
                        )
                    }

                    item.isFolder -> {
                        Image(
                            painter = MementoDrawables.folderIcon.asPainter(),
                            contentDescription = MementoDrawables.folderIcon.description(),
                            modifier = Modifier
                                .align(Alignment.CenterVertically)
                                .padding(end = 16.dp)
                        )
                    }
                }
                Row(
                    modifier = Modifier.padding(bottom = 4.dp).fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The name is limited to 80% of the row and to a single ellipsized line, which
                    // keeps long file names from wrapping and making the card taller.
                    Text(
                        text = item.name,
                        modifier = Modifier
                            .fillMaxWidth(0.8f),
                        fontSize = 14.sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        softWrap = false
                    )
                }
            }
        }
        // The chevron fills the leftover width and uses FillHeight scaling, so its size follows
        // the height of the text column rather than a fixed dp size. The tint recolours it to the
        // primary colour regardless of the drawable's own colours.
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Image(
                painter = MementoDrawables.chevronRight.asPainter(),
                contentDescription = MementoDrawables.chevronRight.description(),
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.FillHeight,
                colorFilter = ColorFilter.tint(MementoColors.Primary900.composeColor())
            )
        }
    }
    // This spacer sits outside the Row, so it follows the card rather than being part of its
    // clickable, rounded area.
    Spacer(Modifier.height(8.dp))
}

/**
 * Mirrors the header's icon-and-name layout, but has no count badge or caret, and the loading
 * animation is always shown.
 */
@Composable
fun WaitingForSearchResults(controllerAndDisplayName: StorageIdTypeAndDisplayName) {
    Row(
        modifier = Modifier
            .padding(vertical = 16.dp)
            .height(24.dp)
            .fillMaxWidth(1.0f),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Image(
            painter = getIconForController(controllerAndDisplayName.storageType).asPainter(),
            contentDescription = getIconForController(controllerAndDisplayName.storageType).description(),
            modifier = Modifier
                .size(24.dp)
        )
        // The name is capped at 300dp instead of using a weight, so a long name ellipsizes before
        // it can push the animation out of the row.
        Text(
            text = controllerAndDisplayName.displayName,
            modifier = Modifier
                .widthIn(1.dp, 300.dp)
                .offset(y = -2.dp),
            color = EvriNorColors.Shade800.composeColor(),
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Start,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            softWrap = false
        )
        LoadingMementoAnimation()
    }

}
