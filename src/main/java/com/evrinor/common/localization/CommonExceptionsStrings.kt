package com.evrinor.common.localization

/**
 * Looked up through CommonExceptionsStringsLookup, under its own class key.
 */
abstract class CommonExceptionsStrings : LocalizationDefinitions
