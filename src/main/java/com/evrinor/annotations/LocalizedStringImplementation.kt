package com.evrinor.annotations

/**
 * Marks an object as the strings of a set for one locale ("en_US"); the localization registries
 * bind each marked object to its set under that locale.
 */
@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.SOURCE)
annotation class LocalizedStringImplementation(val locale: String)
