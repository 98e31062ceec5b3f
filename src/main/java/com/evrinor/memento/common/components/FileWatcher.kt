/*
 * Contract for watching folders for changes. A watcher is started at a root path, change callbacks
 * are added and removed per folder, and all watchers are stopped together.
 */
package com.evrinor.memento.common.components

import com.evrinor.memento.common.model.files.MementoFolder

interface FileWatcher {

    suspend fun startWatcher(rootPathString: String)

    suspend fun watchFolderForChanges(folder: MementoFolder, onChange: suspend () -> Unit)

    suspend fun stopWatchingFolderForChanges(folder: MementoFolder)

    suspend fun stopWatchers()
}
