package com.evrinor.common.localization

/**
 * Looked up through OAuth2RelatedStringsLookup.
 */
abstract class OAuth2RelatedStrings : LocalizationDefinitions
