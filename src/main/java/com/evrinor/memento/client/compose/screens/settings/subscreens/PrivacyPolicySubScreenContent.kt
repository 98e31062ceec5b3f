/*
 * Shows the privacy policy settings pane as a header row with the policy title, plus a back arrow
 * in compact layout, above a scrollable Markdown body. The caller's MutableState of
 * MementoSettingsScreenState is the only state shared with the parent. In compact layout, tapping
 * the header writes the selection sub-screen into that state. The body is scrolled by one scroll
 * state that both verticalScroll and an extra vertical drag handler move.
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

import com.evrinor.common.client.compose.asPainter
import com.evrinor.common.client.compose.Markdown
import com.evrinor.common.client.compose.EvriNorColors
import com.evrinor.common.client.compose.EvriNorTextStyles
import com.evrinor.identity.client.compose.drawables.IdentityDrawables
import com.evrinor.memento.client.common.legal.PrivacyPolicy
import com.evrinor.memento.client.compose.screens.settings.MementoSettingsScreenState
import com.evrinor.memento.client.compose.screens.settings.SubSettingsScreen

/**
 * isSmall defaults to false, so callers that omit it get the wide layout, where no arrow is drawn
 * and the header ignores taps.
 */
@Composable
fun PrivacyPolicySubScreenContent(
    settingsScreenStateMutable: MutableState<MementoSettingsScreenState>,
    isSmall: Boolean = false
) {
    // The pane may shrink to 100dp but never grows past 816dp, and it is padded only at the start
    // and top.
    Column(
        modifier = Modifier
            .padding(
                start = 24.dp,
                top = 24.dp
            ).widthIn(min = 100.dp, max = 816.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // remember hands back the caller's own MutableState, so assigning through this delegate
        // updates the parent's screen state.
        var settingsScreenState by remember { settingsScreenStateMutable }
        Row(
            modifier = Modifier.clickable {
                // Only the compact layout navigates back to the settings selection
                if (isSmall) {
                    // copy replaces only its first constructor argument with SELECTION and keeps
                    // every other field.
                    settingsScreenState = settingsScreenState.copy(SubSettingsScreen.SELECTION)
                }
            },
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The arrow is drawn under the same isSmall check as the click handler, so it only
            // appears when tapping can go back.
            if (isSmall) {
                Image(
                    painter = IdentityDrawables.arrowLeftLarge.asPainter(),
                    contentDescription = IdentityDrawables.arrowLeftLarge.description(),
                    modifier = Modifier.padding(end = 16.dp).sizeIn(maxHeight = 24.dp),
                    colorFilter = ColorFilter.tint(EvriNorColors.Shade600.composeColor())
                )
            }
            Text(text = PrivacyPolicy.title, color = EvriNorColors.Primary800.composeColor(), style = EvriNorTextStyles.h4)
        }
        // This single scroll state drives both verticalScroll and the drag handler below.
        val privacyScrollState = rememberScrollState()
        Column(
            modifier = Modifier
                .padding(16.dp)
                .verticalScroll(privacyScrollState)
                .draggable(
                    orientation = Orientation.Vertical,
                    state = rememberDraggableState { delta ->
                        privacyScrollState.dispatchRawDelta(delta * -1)
                    },
                )
        ) {
            // The policy text is rendered inside the padded scrolling column.
            Markdown(PrivacyPolicy.content)
        }
    }
}
