package com.evrinor.identity.common.localization

import com.evrinor.annotations.LocalizedStringImplementation

/**
 * The en_US set: the base class's English texts.
 */
@LocalizedStringImplementation("en_US")
object IdentitySubMachineStringsEnUs : IdentitySubMachineStrings()
