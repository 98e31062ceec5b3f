/*
 * Reads a path's basic attributes on the IO dispatcher, keeping the blocking call off the caller's
 * thread; errors propagate.
 */
package com.evrinor.memento.common.components

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.BasicFileAttributes

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun readItemAttributes(path: Path): BasicFileAttributes =
    withContext(Dispatchers.IO) {
        Files.readAttributes(path, BasicFileAttributes::class.java)
    }
