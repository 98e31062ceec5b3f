package com.evrinor.utils

/**
 * The kind of platform the program runs on. This build targets the JVM desktop only.
 */
enum class Platform {
    ANDROID,
    JVM,
    IOS,
    NATIVE,
    WEB
}
