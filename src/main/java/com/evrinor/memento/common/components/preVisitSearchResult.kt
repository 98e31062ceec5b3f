/*
 * Builds the file or folder item behind a lazy search result. If the path has vanished, it throws
 * CancellationException, which coroutines treat as cancellation rather than failure. Anything
 * neither file nor directory throws RuntimeException.
 */
package com.evrinor.memento.common.components

import com.evrinor.memento.common.model.files.MementoFileItem

import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CancellationException

internal suspend fun LocalStorageController.preVisitSearchResult(dir: Path): MementoFileItem {
    if (!Files.exists(dir)) {
        throw CancellationException()
    }
    val javaFile = dir.toFile()
    return if (javaFile.isFile) {
        javaFile.toMementoFile(null)
    } else if (javaFile.isDirectory) {
        javaFile.toMementoFolder(null)
    } else {
        throw RuntimeException("Unexpected java file that is neither a directory nor a file.")
    }
}
