/*
 * Returns Okio's JVM system file system as the default.
 */
package com.evrinor.utils.filesystem

import okio.FileSystem

fun defaultFileSystem() : FileSystem = FileSystem.SYSTEM
