/*
 * Reads the root's last-modified time; nothing switches the dispatcher, so this blocks.
 */
package com.evrinor.memento.common.components

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.FileTime

internal suspend fun lastModifiedTime(root: Path): FileTime = Files.getLastModifiedTime(root)
