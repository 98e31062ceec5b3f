/*
 * Draws the file browser's localized cancel label as styled text inside a caller's row. The object
 * is called like a function, and the row scope is only brought into scope with `with`, since the
 * plain Modifier uses nothing row-specific.
 */
package com.evrinor.memento.client.compose.screens.file_browser

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import com.evrinor.memento.client.compose.composeColor
import com.evrinor.memento.common.localization.MementoStrings
import com.evrinor.memento.common.ui.MementoColors

internal object CancelButtonText {
    @Composable
    operator fun invoke(rowScope: RowScope) = with (rowScope ) {
        // The styling matches the actions label in MultiSelectBarTextButton: 14 sp, centered,
        // Primary800 colour and weight W500.
        Text(
            text = MementoStrings.mementoFileBrowserScreenStrings.cancel,
            modifier = Modifier,
            fontSize = 14.sp, textAlign = TextAlign.Center,
            color = MementoColors.Primary800.composeColor(),
            fontWeight = FontWeight.W500
        )
    }
}
