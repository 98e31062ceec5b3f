/*
 * The build's version name, as a constant and as a function that returns it.
 */
package com.evrinor.utils.versioning

const val buildVersionName: String = "1.0.0"

fun getBuildVersionName(): String = buildVersionName
