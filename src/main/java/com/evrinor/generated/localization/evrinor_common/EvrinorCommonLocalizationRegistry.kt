/*
 * Fills a StringLocalizationRegistry subclass with en_US implementations for six common strings
 * types. Code that asks for one of these types in that locale gets the matching object. Each entry
 * builds its own Locale("en_US"). Supporting another language means adding a register call for
 * every type with that locale.
 */
package com.evrinor.generated.localization.evrinor_common

import com.evrinor.common.localization.CommonExceptionStrings
import com.evrinor.common.localization.CommonExceptionStringsEnUs
import com.evrinor.common.localization.CommonExceptionsStrings
import com.evrinor.common.localization.CommonExceptionsStringsEnUs
import com.evrinor.common.localization.CommonStringsEnUs
import com.evrinor.common.localization.EvriNorDrawablesStrings
import com.evrinor.common.localization.EvriNorDrawablesStringsEnUs
import com.evrinor.common.localization.EvriNorStrings
import com.evrinor.common.localization.OAuth2RelatedStrings
import com.evrinor.common.localization.OAuth2RelatedStringsEnUs
import com.evrinor.common.localization.ProgressCardStrings
import com.evrinor.common.localization.ProgressCardStringsEnUs
import com.evrinor.common.localization.StringLocalizationRegistry
import com.evrinor.utils.locale.Locale

/**
 * Binds each common strings class to its en_US object. All registration runs in init, so the table
 * is filled the first time this object is accessed.
 */
object EvrinorCommonLocalizationRegistry : StringLocalizationRegistry() {
    init {
        register(Locale("en_US"), CommonExceptionStrings::class, CommonExceptionStringsEnUs)
        // CommonExceptionsStrings is a different type from CommonExceptionStrings above and needs
        // its own entry.
        register(Locale("en_US"), CommonExceptionsStrings::class, CommonExceptionsStringsEnUs)
        register(Locale("en_US"), EvriNorDrawablesStrings::class, EvriNorDrawablesStringsEnUs)
        // The key here is the nested type EvriNorStrings.CommonStrings, while its implementation
        // is the top-level CommonStringsEnUs object.
        register(Locale("en_US"), EvriNorStrings.CommonStrings::class, CommonStringsEnUs)
        register(Locale("en_US"), OAuth2RelatedStrings::class, OAuth2RelatedStringsEnUs)
        register(Locale("en_US"), ProgressCardStrings::class, ProgressCardStringsEnUs)
    }
}
