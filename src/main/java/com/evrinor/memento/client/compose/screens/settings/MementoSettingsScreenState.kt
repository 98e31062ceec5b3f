package com.evrinor.memento.client.compose.screens.settings

import com.evrinor.common.model.crypto.Device

/**
 * What the settings screen shows: the sub-screen, and the device whose rename or removal dialog
 * is open (null while that dialog is closed).
 */
data class MementoSettingsScreenState(
    val subScreen: SubSettingsScreen,
    val deviceToRename: Device? = null,
    val deviceToRemove: Device? = null,
)
