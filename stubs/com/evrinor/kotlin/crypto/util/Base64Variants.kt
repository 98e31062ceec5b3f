// Stand-in for the maker's libsodium binding (com.evrinor.kotlin.crypto), which no registry serves:
// the base64 variants that libsodium names sodium_base64_VARIANT_*.
package com.evrinor.kotlin.crypto.util

enum class Base64Variants {
    ORIGINAL,
    ORIGINAL_NO_PADDING,
    URLSAFE,
    URLSAFE_NO_PADDING
}
