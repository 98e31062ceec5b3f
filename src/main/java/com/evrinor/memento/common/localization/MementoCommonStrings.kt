package com.evrinor.memento.common.localization

import com.evrinor.common.localization.LocalizationDefinitions

/**
 * Texts shared by memento's screens. Nothing reads one yet; the set is registered so that every
 * lookup through MementoStrings finds an entry.
 */
abstract class MementoCommonStrings : LocalizationDefinitions
