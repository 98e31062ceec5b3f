/*
 * Wraps a locale code string; the companion constants are plain Strings.
 */
package com.evrinor.utils.locale

import kotlin.jvm.JvmInline

@JvmInline
value class Locale(val locale : String) {
    companion object {
        const val en_US = "en_US"
        const val de_DE = "de_DE"
    }
}
