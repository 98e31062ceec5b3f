/*
 * Renders the open-source licences settings subscreen: a header row with the licence title, plus a
 * back arrow when isSmall is true, above a scrollable Markdown body. Clicking the header writes
 * into the caller's settings state to go back to the selection subscreen. One scroll state drives
 * the body, fed by both the scroll modifier and a vertical drag handler.
 */
package com.evrinor.memento.client.compose.screens.settings.subscreens

import com.evrinor.common.client.compose.composeColor
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.unit.dp

import com.evrinor.common.client.compose.asPainter
import com.evrinor.common.client.compose.Markdown
import com.evrinor.common.client.compose.EvriNorColors
import com.evrinor.common.client.compose.EvriNorTextStyles
import com.evrinor.common.client.legal.OpenSourceLicences
import com.evrinor.identity.client.compose.drawables.IdentityDrawables
import com.evrinor.memento.client.compose.screens.settings.MementoSettingsScreenState
import com.evrinor.memento.client.compose.screens.settings.SubSettingsScreen

@Composable
fun OpenSourceLicencesSubScreenContent(settingsScreenStateMutable: MutableState<MementoSettingsScreenState>, isSmall: Boolean = false) {
    // Content starts 24 dp from the start and top edges, and its width is kept between 100 and 816
    // dp.
    Column(
        modifier = Modifier
            .padding(start = 24.dp, top = 24.dp)
            .widthIn(100.dp, 816.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The `by` delegate writes assignments into the caller's MutableState, so the parent
        // recomposes with the new subscreen.
        var settingsScreenState by remember { settingsScreenStateMutable }
        Row(
            modifier = Modifier.clickable {
                // Only small layouts can navigate back. On wide layouts the row stays clickable
                // but the click changes nothing.
                if (isSmall) {
                    // copy replaces only the first constructor property with SELECTION and keeps
                    // the rest of the state.
                    settingsScreenState = settingsScreenState.copy(SubSettingsScreen.SELECTION)
                }
            },
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The arrow is a visual cue that matches the isSmall check in the click handler.
            if (isSmall) {
                Image(
                    painter = IdentityDrawables.arrowLeftLarge.asPainter(),
                    contentDescription = IdentityDrawables.arrowLeftLarge.description(),
                    modifier = Modifier
                        .padding(end = 16.dp)
                        .sizeIn(maxHeight = 24.dp),
                    colorFilter = ColorFilter.tint(EvriNorColors.Shade600.composeColor)
                )

            }
            Text(
                text = OpenSourceLicences.title,
                color = EvriNorColors.Primary800.composeColor,
                style = EvriNorTextStyles.h4
            )
        }
        // This scroll state is shared by verticalScroll and the draggable below, so both move the
        // same offset.
        val termsScrollState = rememberScrollState()
        Column(
            modifier = Modifier
                .padding(16.dp)
                .verticalScroll(termsScrollState)
                .draggable(
                    orientation = Orientation.Vertical,
                    state = rememberDraggableState { delta ->
                        termsScrollState.dispatchRawDelta(-1f * delta)
                    }
                ),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Renders the licence texts as Markdown inside the scrolling column.
            Markdown(OpenSourceLicences.licences)
        }
    }
}
