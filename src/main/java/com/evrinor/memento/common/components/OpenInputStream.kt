package com.evrinor.memento.common.components

import java.io.FileInputStream
import java.nio.file.Path

/**
 * Throws FileNotFoundException if the path is missing, a directory or unreadable.
 */
suspend fun openInputStream(path: Path): FileInputStream =
    FileInputStream(path.toFile())
