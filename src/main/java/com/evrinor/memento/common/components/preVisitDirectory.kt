/*
 * Sends one search result for a visited directory into a producer channel. Both locations pair the
 * personal root folder's name with the absolute path, which fills two fields. The full item is
 * deferred: a suspending lambda calls preVisitSearchResult only when a consumer invokes it.
 */
package com.evrinor.memento.common.components

import com.evrinor.memento.common.model.files.LocalDriveFileLocation
import com.evrinor.memento.common.model.files.MementoSearchResult

import java.nio.file.Path

import kotlin.io.path.name

import kotlinx.coroutines.channels.ProducerScope
import kotlinx.datetime.Instant

internal suspend fun LocalStorageController.preVisitDirectory(dir: Path, parent: Path, scope: ProducerScope<MementoSearchResult>)  {
    val fileName = dir.name
    val localDriveFileLocation = LocalDriveFileLocation(getPersonalRootFolder().name, dir.toAbsolutePath().toString(), dir.toAbsolutePath().toString())
    val localDriveFileLocationParent = LocalDriveFileLocation(getPersonalRootFolder().name, parent.toAbsolutePath().toString(), parent.toAbsolutePath().toString())
    // File.lastModified returns 0 for a missing or unreadable directory, which becomes the Unix
    // epoch here.
    val dateTime = Instant.fromEpochMilliseconds(dir.toFile().lastModified())
    val getItem = suspend { preVisitSearchResult(dir) }
    scope.send(
        MementoSearchResult(
        fileName,
        localDriveFileLocation,
        localDriveFileLocationParent,
        dateTime,
        true,
        false,
        getItem
    )
    )
}
