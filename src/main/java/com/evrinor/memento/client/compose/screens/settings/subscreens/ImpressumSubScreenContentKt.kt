/*
 * Renders the impressum settings subscreen as a title row above a selectable body text, both taken
 * from localized strings. On small layouts the title row shows a back arrow. Tapping the row then
 * writes a new settings state whose subscreen is the selection list, so whoever observes the
 * shared MutableState switches views.
 */
package com.evrinor.memento.client.compose.screens.settings.subscreens

import com.evrinor.common.client.compose.composeColor
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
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

/**
 * The caller owns settingsScreenStateMutable, and this function only ever replaces its value. With
 * the default isSmall of false, the arrow is hidden and tapping the title does nothing.
 */
@Composable
internal fun ImpressumSubScreenContent(
    settingsScreenStateMutable: MutableState<MementoSettingsScreenState>,
    isSmall: Boolean = false
) {
    // The width stays between 100 and 816 dp, and padding is applied only at start and top.
    Column(
        modifier = Modifier.padding(start = 24.dp, top = 24.dp).widthIn(min = 100.dp, max = 816.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // remember keeps the first state object across recompositions, so a different MutableState
        // passed in later would be ignored here.
        val state = remember { settingsScreenStateMutable }
        Row(
            // On small screens the title row navigates back to the settings selection
            modifier = Modifier.clickable {
                if (isSmall) {
                    // copy keeps every other field and swaps only subScreen, and assigning the new
                    // value triggers recomposition in readers of the state.
                    state.value = state.value.copy(subScreen = SubSettingsScreen.SELECTION)
                }
            },
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The arrow appears only when tapping the row actually navigates back.
            if (isSmall) {
                Image(
                    painter = IdentityDrawables.arrowLeftLarge.asPainter(),
                    contentDescription = IdentityDrawables.arrowLeftLarge.description(),
                    modifier = Modifier.padding(end = 16.dp).sizeIn(maxHeight = 24.dp),
                    colorFilter = ColorFilter.tint(EvriNorColors.Shade600.composeColor())
                )
            }
            Text(
                text = MementoStrings.impressumStrings.title,
                color = EvriNorColors.Primary800.composeColor(),
                style = EvriNorTextStyles.h4
            )
        }
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start, modifier = Modifier.padding(top = 16.dp)) {
            // Only the body text can be selected and copied; the title sits outside this
            // container.
            SelectionContainer {
                Text(
                    text = MementoStrings.impressumStrings.text,
                    color = EvriNorColors.Shade900.composeColor(),
                    style = EvriNorTextStyles.normalTextSizeLineHeight
                )
            }
        }

    }
}
