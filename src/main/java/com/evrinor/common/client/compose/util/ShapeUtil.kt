package com.evrinor.common.client.compose.util

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.unit.dp

/**
 * The corner shapes shared by buttons, cards and dialogs.
 */
object ShapeUtil {
    val roundedCornerShape = RoundedCornerShape(3.dp)

    val roundedCornerShape6dp = RoundedCornerShape(6.dp)
}
