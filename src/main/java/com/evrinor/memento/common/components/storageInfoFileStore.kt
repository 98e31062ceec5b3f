/*
 * Finds the root's FileStore; suspend adds no dispatcher switch, so it still blocks.
 */
package com.evrinor.memento.common.components

import java.nio.file.FileStore
import java.nio.file.Files
import java.nio.file.Path

internal suspend fun storageInfoFileStore(rootDirectory: Path): FileStore =
    Files.getFileStore(
        rootDirectory
    )
