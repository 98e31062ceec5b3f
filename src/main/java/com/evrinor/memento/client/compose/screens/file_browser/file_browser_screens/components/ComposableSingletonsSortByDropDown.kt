/*
 * Supplies the content for a row: the localized sortBy label in semibold 12sp, followed by a
 * chevron-down icon, both coloured Primary900.
 */
package com.evrinor.memento.client.compose.screens.file_browser.file_browser_screens.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.offset
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.evrinor.common.client.compose.asPainter
import com.evrinor.memento.client.common.ui.drawables.MementoDrawables
import com.evrinor.memento.client.compose.composeColor
import com.evrinor.memento.common.localization.MementoStrings
import com.evrinor.memento.common.ui.MementoColors

/**
 * The RowScope receiver is what lets the Image below call align and weight, so this lambda can
 * only be used where a Row provides that scope.
 */
val `sortByDropDownLambda`: @Composable RowScope.() -> Unit = @Composable {
    // The offset lifts the label 2dp when drawn without changing its measured size, adjusting how
    // it lines up beside the chevron.
    Text(
        text = MementoStrings.mementoFileBrowserScreenStrings.sortBy,
        modifier = /*@Composable*/ Modifier.offset(
            x = 0.0.dp,
            y = -2.0.dp
        ), color = /*@Composable*/ MementoColors.Primary900.composeColor(), fontSize = 12.sp, fontWeight = FontWeight.SemiBold, lineHeight = 20.sp
    )
    // With weight 1f and fill false, the chevron may use at most the width left after the label
    // but is not stretched to fill it. CenterVertically centres it in the row, and the tint
    // matches the label's colour.
    Image(
        painter = MementoDrawables.chevronDown.asPainter(),
        contentDescription = MementoDrawables.chevronDown.description(),
        modifier = /*@Composable*/ Modifier.align(Alignment.CenterVertically).weight(
            weight = 1f,
            fill = false
        ),
        colorFilter = ColorFilter.tint(
            color = /*@Composable*/ MementoColors.Primary900.composeColor()
        )
    )

}
