/*
 * Draws the localized actions label in the multi-select bar and attaches tap handling that toggles
 * the shared action-menu flag. The constructor captures the screen-size flag and a Ref that holds
 * the MutableState. invoke passes both to multiSelectTap from a pointerInput block.
 */
package com.evrinor.memento.client.compose.screens.file_browser

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import com.evrinor.memento.client.compose.composeColor
import com.evrinor.memento.common.localization.MementoStrings
import com.evrinor.memento.common.ui.MementoColors
import kotlin.jvm.internal.Ref

/**
 * The tap handler reads showActionMenu.element on every tap, so it always uses whichever
 * MutableState the Ref holds at that moment.
 */
internal class MultiSelectBarTextButton(private val isLargeScreen: Boolean, private val showActionMenu: Ref.ObjectRef<MutableState<Boolean>>) {
    @Composable
    operator fun invoke(rowScope: RowScope) = with( rowScope ) {
        Text(

            modifier = Modifier.pointerInput(1) {
                // On small screens multiSelectTap installs no detector, so the label then ignores
                // taps.
                multiSelectTap(
                    isLargeScreen,
                    showActionMenu
                )
            },
            text = MementoStrings.mementoFileBrowserScreenStrings.actions,
            fontSize = 14.sp, textAlign = TextAlign.Center,
            color = MementoColors.Primary800.composeColor(),
            fontWeight = FontWeight.W500
        )
    }
}
