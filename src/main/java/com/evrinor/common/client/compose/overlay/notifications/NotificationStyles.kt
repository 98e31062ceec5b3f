package com.evrinor.common.client.compose.overlay.notifications

import com.evrinor.common.client.compose.EvriNorColors
import com.evrinor.common.client.compose.composeColor
import com.evrinor.common.client.ui.EvriNorDrawables

/**
 * The style of each [NotificationType]: its icon, with the icon and accent bar in the type's
 * colour on a light background of the same hue.
 */
class NotificationStyles(
    val successStyle: NotificationStyle = NotificationStyle(
        EvriNorDrawables.successIcon, EvriNorColors.Shade800.composeColor(),
        EvriNorColors.Success100.composeColor(), EvriNorColors.Success700.composeColor()
    ),
    val errorStyle: NotificationStyle = NotificationStyle(
        EvriNorDrawables.errorIcon, EvriNorColors.Shade800.composeColor(),
        EvriNorColors.Error100.composeColor(), EvriNorColors.Error500.composeColor()
    ),
    val informationStyle: NotificationStyle = NotificationStyle(
        EvriNorDrawables.informationIcon, EvriNorColors.Shade800.composeColor(),
        EvriNorColors.Primary100.composeColor(), EvriNorColors.Primary600.composeColor()
    ),
) {
    fun getStyleForType(type: NotificationType): NotificationStyle = when (type) {
        NotificationType.SUCCESS -> successStyle
        NotificationType.ERROR -> errorStyle
        NotificationType.INFORMATION -> informationStyle
    }
}
