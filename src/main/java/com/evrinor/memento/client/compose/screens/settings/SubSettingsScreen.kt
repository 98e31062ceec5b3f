package com.evrinor.memento.client.compose.screens.settings

/**
 * The settings screen's pages: SELECTION is the list of the others.
 */
enum class SubSettingsScreen {
    SELECTION,
    MANAGE_DEVICES,
    ACCOUNT_MANAGEMENT,
    SYNCHRONIZATION,
    ABOUT,
    IMPRESSUM,
    TERMS_OF_USE,
    PRIVACY_POLICY,
    OPEN_SOURCE_LICENSES,
    DEVELOPMENT,
}
