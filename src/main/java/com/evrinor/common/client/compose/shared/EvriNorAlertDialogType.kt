package com.evrinor.common.client.compose.shared

import androidx.compose.ui.graphics.Color
import com.evrinor.common.client.compose.EvriNorColors
import com.evrinor.common.client.compose.composeColor

/**
 * The kind of an alert dialog: the colour of its side strip and of its title.
 */
enum class EvriNorAlertDialogType(val sideColor: Color, val titleColor: Color) {
    INFO(EvriNorColors.Primary500.composeColor(), EvriNorColors.Primary800.composeColor()),
    ERROR(EvriNorColors.Error500.composeColor(), EvriNorColors.Error700.composeColor())
}
