/*
 * Runs the search as a channel producer: a queue of folders is drained one at a time, each folder
 * is listed on the IO dispatcher, and send suspends while the consumer is behind. Matching folders
 * go to the controller's preVisitDirectory; matching files become search results whose callback
 * defers to preVisitSearchResult.
 */
package com.evrinor.memento.common.components

import com.evrinor.memento.common.model.files.LocalDriveFileLocation
import com.evrinor.memento.common.model.files.MementoSearchResult
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import kotlin.io.path.name
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.withContext
import kotlinx.datetime.Instant

/**
 * Walks the folders below startingPath (the whole drive when null) breadth-first and sends every
 * file and folder whose name contains the query, ignoring case. Unreadable folders are skipped and
 * symbolic links are not followed.
 */
internal suspend fun ProducerScope<MementoSearchResult>.searchLocal(startingPath: String?, controller: LocalStorageController, query: String) {
    // Every result carries the name of the controller's personal root folder as its drive id.
    val driveId = controller.getPersonalRootFolder().name
    val folders = ArrayDeque(listOf(Path.of(startingPath ?: controller.localDrive.name)))
    while (folders.isNotEmpty()) {
        val folder = folders.removeFirst()
        // listFiles gives null for an unreadable or missing folder, and continue skips that folder
        // without ending the walk.
        val children = withContext(Dispatchers.IO) { folder.toFile().listFiles() } ?: continue
        for (child in children.map { it.toPath() }) {
            val isFolder = Files.isDirectory(child, LinkOption.NOFOLLOW_LINKS)
            if (isFolder) {
                // Queued before the name test, so a folder whose own name misses the query is
                // still searched inside.
                folders.addLast(child)
            }
            if (!child.name.contains(query, ignoreCase = true)) {
                continue
            }
            if (isFolder) {
                controller.preVisitDirectory(child, folder, this)
            } else {
                val path = child.toAbsolutePath().toString()
                val parentPath = folder.toAbsolutePath().toString()
                // The absolute path fills both string fields of each location.
                send(
                    MementoSearchResult(
                        child.name,
                        LocalDriveFileLocation(driveId, path, path),
                        LocalDriveFileLocation(driveId, parentPath, parentPath),
                        Instant.fromEpochMilliseconds(child.toFile().lastModified()),
                        false,
                        false
                    ) { controller.preVisitSearchResult(child) }
                )
            }
        }
    }
}
