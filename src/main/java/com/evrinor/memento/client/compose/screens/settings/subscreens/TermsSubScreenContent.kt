/*
 * Shows the terms screen inside settings as a title row above a scrollable body that renders the
 * terms as markdown. The caller's MutableState<MementoSettingsScreenState> is shared with this
 * content. On small layouts, tapping the title row writes a new state back to it, sending the
 * settings screen to its selection view. One scroll state is moved both by the scroll modifier and
 * by a drag handler on the body.
 */
package com.evrinor.memento.client.compose.screens.settings.subscreens

import com.evrinor.common.client.compose.composeColor
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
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
import com.evrinor.common.client.compose.EvriNorColors
import com.evrinor.common.client.compose.EvriNorTextStyles
import com.evrinor.common.client.compose.Markdown
import com.evrinor.common.client.compose.asPainter
import com.evrinor.identity.client.compose.drawables.IdentityDrawables
import com.evrinor.memento.client.common.legal.Terms
import com.evrinor.memento.client.compose.screens.settings.MementoSettingsScreenState
import com.evrinor.memento.client.compose.screens.settings.SubSettingsScreen

/**
 * isSmall turns the title row into a back control with a left arrow; with the default false, the
 * row still takes clicks but does nothing.
 */
@Composable
fun TermsSubScreenContent(settingsScreenStateMutable: MutableState<MementoSettingsScreenState>, isSmall: Boolean = false) {
    // The width stays between 100 and 816 dp, so the terms column never grows past 816 dp however
    // wide the parent is.
    Column(
        modifier = Modifier
            .padding(start = 24.dp, top = 24.dp)
            .widthIn(min = 100.dp, max = 816.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Remembers the passed state object itself, so reads and writes through this delegate
        // reach the caller's state rather than a local copy.
        var settingsScreenState by remember { settingsScreenStateMutable }
        Row(
            modifier = Modifier
                .clickable(onClick = {
                    // On small layouts the title acts as a back button to the selection screen
                    if (isSmall) {
                        // copy replaces only the first constructor property with SELECTION and
                        // keeps every other field as it was.
                        settingsScreenState = settingsScreenState.copy(SubSettingsScreen.SELECTION)
                    }
                }),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            if (isSmall) {
                Image(
                    painter = IdentityDrawables.arrowLeftLarge.asPainter(),
                    IdentityDrawables.arrowLeftLarge.description(),
                    modifier = Modifier.padding(end = 16.dp).sizeIn(maxHeight = 24.dp),
                    colorFilter = ColorFilter.tint(EvriNorColors.Shade600.composeColor())
                )
            }
            Text(Terms.title, color = EvriNorColors.Primary800.composeColor(), style = EvriNorTextStyles.h4)
        }

        // verticalScroll and the drag handler below share this scroll state, so both move the same
        // offset.
        val termsScrollState = rememberScrollState()
        Column(
            modifier = Modifier.padding(16.dp)
                .verticalScroll(termsScrollState)
                .draggable(
                    rememberDraggableState { delta ->
                        termsScrollState.dispatchRawDelta(-1 * delta)
                    },
                    orientation = Orientation.Vertical),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The whole terms text is rendered in one Markdown call inside the scrolled column.
            Markdown(Terms.content)
        }
    }
}
