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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.unit.dp
import com.evrinor.common.client.compose.EvriNorColors
import com.evrinor.common.client.compose.EvriNorTextStyles
import com.evrinor.common.client.compose.asPainter
import com.evrinor.common.client.compose.util.LocalInsets
import com.evrinor.identity.client.compose.drawables.IdentityDrawables
import com.evrinor.memento.client.compose.screens.settings.MementoSettingsScreenState
import com.evrinor.memento.client.compose.screens.settings.SubSettingsScreen
import com.evrinor.memento.common.localization.MementoStrings

@Composable
fun AboutMementoSubScreenContent(
    settingsScreenStateMutable: MutableState<MementoSettingsScreenState>,
    isSmall: Boolean = false
) {
    // The top padding adds the status bar inset to 24dp so the header is not drawn under the
    // status bar. Width is held between 100dp and 816dp.
    Column(
        modifier = Modifier.padding(
            start = 24.dp,
            top = 24.dp + LocalInsets.current.statusBarPaddingValues.calculateTopPadding(),
            end = 0.dp,
            bottom = 0.dp
        ).widthIn(min = 100.dp, max = 816.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Delegating through the caller's MutableState means the assignment in the click handler
        // writes to state shared with the parent settings screen. Readers of that state then
        // recompose.
        var settingsScreenState by remember { settingsScreenStateMutable }
        Row(
            modifier = Modifier.clickable {
                // Going back to the selection list only applies to the small layout
                if (isSmall) {
                    // copy keeps every other field of the state and replaces only subScreen, so no
                    // other settings state is lost when going back.
                    settingsScreenState = settingsScreenState.copy(
                        subScreen = SubSettingsScreen.SELECTION
                    )
                }
            },
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // The arrow appears under the same isSmall condition as the click action, so a back
            // affordance is shown only when tapping actually navigates.
            if (isSmall) {
                Image(
                    modifier = Modifier.padding(end = 16.dp).sizeIn(maxHeight = 24.dp),
                    painter = IdentityDrawables.arrowLeftLarge.asPainter(),
                    contentDescription = IdentityDrawables.arrowLeftLarge.description(),
                    colorFilter = ColorFilter.tint(EvriNorColors.Shade600.composeColor),
                )
            }
            Text(
                text = MementoStrings.aboutMementoStrings.title,
                color = EvriNorColors.Primary800.composeColor,
                style = EvriNorTextStyles.h4
            )

        }
        SelectionContainer {
            MementoText("\n" + MementoStrings.aboutMementoStrings.aboutText + "\n")
        }
        SelectionContainer {
            CopyrightInfo()
        }
    }


}
