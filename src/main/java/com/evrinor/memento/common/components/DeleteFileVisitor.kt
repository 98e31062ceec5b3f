package com.evrinor.memento.common.components

import java.nio.file.FileVisitResult
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.SimpleFileVisitor
import java.nio.file.StandardCopyOption
import java.nio.file.attribute.BasicFileAttributes

class DeleteFileVisitor(private val trashPath: Path, private val fileToDeletePath: Path) : SimpleFileVisitor<Path>() {
    override fun preVisitDirectory(dir: Path, attrs: BasicFileAttributes): FileVisitResult {
        // Runs before the folder's files are visited, so the mirrored folder in trash exists
        // before visitFile copies into it.
        Files.createDirectories(trashPath.resolve(fileToDeletePath.relativize(dir).toString()))
        return FileVisitResult.CONTINUE
    }

    override fun visitFile(file: Path, attrs: BasicFileAttributes): FileVisitResult {
        // toString lets the relative path resolve against trashPath even if the two paths belong
        // to different file systems.
        val targetFile = trashPath.resolve(fileToDeletePath.relativize(file).toString())
        // A second copy of the same file overwrites the earlier one instead of failing.
        Files.copy(file, targetFile, StandardCopyOption.REPLACE_EXISTING)
        return FileVisitResult.CONTINUE
    }
}
