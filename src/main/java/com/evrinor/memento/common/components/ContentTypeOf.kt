package com.evrinor.memento.common.components

import java.nio.file.Files
import java.nio.file.Path

/**
 * Null when no installed detector can tell the file's type.
 */
suspend fun contentTypeOf(path: Path): String? = Files.probeContentType(path)
