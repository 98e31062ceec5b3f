/*
 * Returns the FileStore containing the root directory through a plain synchronous
 * Files.getFileStore call.
 */
package com.evrinor.memento.common.components

import java.nio.file.FileStore
import java.nio.file.Files
import java.nio.file.Path

internal fun blockingStorageInfoFileStore(rootDirectory: Path): FileStore =
    Files.getFileStore(
        rootDirectory
    )
