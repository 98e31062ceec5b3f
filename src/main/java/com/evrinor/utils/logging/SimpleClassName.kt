package com.evrinor.utils.logging

import kotlin.reflect.KClass

/**
 * The simple class name, or the default where reflection gives none (anonymous classes).
 */
fun KClass<*>.simpleClassNameOrDefault(default: String): String = simpleName ?: default

@JvmName("simpleClassNameOfOrDefault")
fun simpleClassNameOrDefault(kClass: KClass<*>, default: String): String = kClass.simpleClassNameOrDefault(default)
