package com.evrinor.memento.common.components.file_validation

/**
 * The operating systems whose naming rules a NameRuleChecker can hold.
 */
enum class SupportedPlatforms {
    LINUX,
    MAC,
    WINDOWS,
}
