package com.evrinor.memento.common.localization

import com.evrinor.annotations.LocalizedStringImplementation

/**
 * The en_US set: the base class's English texts.
 */
@LocalizedStringImplementation("en_US")
object MementoUserStorageSubMachineStringsEnUs : MementoUserStorageSubMachineStrings()
