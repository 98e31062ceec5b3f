package com.evrinor.memento.common.localization

import com.evrinor.common.localization.LocalizationDefinitions

/**
 * Texts of the storage permission request. Nothing reads one on the desktop, which needs no such
 * permission; the set is registered so that the lookup through MementoStrings finds an entry.
 */
abstract class MementoStoragePermissionStrings : LocalizationDefinitions
