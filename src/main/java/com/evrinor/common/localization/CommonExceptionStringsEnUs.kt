package com.evrinor.common.localization

/**
 * The en_US set; it overrides nothing, so it uses the base defaults.
 */
object CommonExceptionStringsEnUs : CommonExceptionStrings()
