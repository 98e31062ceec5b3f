/*
 * No-op FileWatcher whose methods all return immediately and do nothing.
 */
package com.evrinor.memento.common.components

import com.evrinor.memento.common.model.files.MementoFolder

class FakeFileWatcher : FileWatcher {
    override suspend fun startWatcher(rootPathString: String) {
    }

    /**
     * The onChange callback is never invoked.
     */
    override suspend fun watchFolderForChanges(folder: MementoFolder, onChange: suspend () -> Unit) {
    }

    override suspend fun stopWatchingFolderForChanges(folder: MementoFolder) {
    }

    override suspend fun stopWatchers() {
    }
}
