package com.evrinor.common.localization

/**
 * A set of localized strings. Each locale has one object implementing it, registered with a
 * StringLocalizationRegistry under the set's class.
 */
interface LocalizationDefinitions
