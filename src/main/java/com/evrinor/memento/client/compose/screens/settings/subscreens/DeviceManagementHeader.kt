/*
 * Draws the top of the device management page inside a lazy list item. It shows a row with a left
 * arrow and the page title, followed by an explanation paragraph. Tapping the row writes a copy of
 * the shared settings state with subScreen set to SELECTION. Every other field is carried over by
 * copy, and any composable reading that state recomposes.
 */
package com.evrinor.memento.client.compose.screens.settings.subscreens

import com.evrinor.common.client.compose.composeColor
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.unit.dp
import com.evrinor.common.client.compose.EvriNorColors
import com.evrinor.common.client.compose.EvriNorTextStyles
import com.evrinor.common.client.compose.asPainter
import com.evrinor.identity.client.compose.drawables.IdentityDrawables
import com.evrinor.memento.client.compose.screens.settings.MementoSettingsScreenState
import com.evrinor.memento.client.compose.screens.settings.SubSettingsScreen
import com.evrinor.memento.common.localization.MementoStrings

@Composable
fun LazyItemScope.DeviceManagementHeader(
    settingsScreenState: MutableState<MementoSettingsScreenState>,
) {
    // Padding sits before clickable in the modifier chain. The 32 dp gap below the row therefore
    // lies outside the tap area.
    Row(
        modifier = Modifier
            .padding(bottom = 32.dp)
            .clickable(onClick = {
                settingsScreenState.value = settingsScreenState.value.copy(
                    subScreen = SubSettingsScreen.SELECTION
                )
            },
            ),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {

        // The tint replaces the drawable's own colours with Shade600. The height is capped at 24
        // dp, and the 16 dp end padding separates the arrow from the title.
        Image(
            painter = IdentityDrawables.arrowLeftLarge.asPainter(),
            contentDescription = IdentityDrawables.arrowLeftLarge.description(),
            modifier = Modifier
                .padding(end = 16.dp)
                .sizeIn(maxHeight = 24.dp),
            colorFilter = ColorFilter.tint(
                EvriNorColors.Shade600.composeColor,
            ),
        )
        Text(
            text = MementoStrings.mementoDeviceManagementStrings.title,
            modifier = Modifier
                .fillMaxHeight(),
            color = EvriNorColors.Primary800.composeColor,
            style = EvriNorTextStyles.h3,
        )
    }

    // This text is outside the Row, so tapping it does not change the sub-screen. Its 40 dp bottom
    // padding spaces it from the content that follows in the list.
    Text(
        text = MementoStrings.mementoDeviceManagementStrings.explanation,
        modifier = Modifier
            .padding(bottom = 40.dp)
    )
}
