/*
 * Watches directories for entries being created or deleted through one shared java.nio
 * WatchService, and runs a per-folder suspend callback when such an event arrives. startWatcher
 * registers the root directory. It then launches a loop on the IO dispatcher that takes signalled
 * keys, finds the callback by the key's absolute directory path and invokes it.
 * watchFolderForChanges and stopWatchingFolderForChanges add and remove entries in a mutex-guarded
 * map keyed by path. stopWatchers closes the service, which ends the loop.
 */
package com.evrinor.memento.common.components

import com.evrinor.common.deployment.confidential
import com.evrinor.memento.common.model.files.MementoFolder
import com.evrinor.utils.logging.Logger
import com.evrinor.utils.logging.LoggerFactory
import java.io.File
import java.io.IOException
import java.nio.file.ClosedWatchServiceException
import java.nio.file.FileSystems
import java.nio.file.Path
import java.nio.file.StandardWatchEventKinds
import java.nio.file.WatchKey
import java.nio.file.WatchService
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class FileWatcherJvm: FileWatcher {

    companion object {
        val logger: Logger = LoggerFactory.createLogger("FileWatcherJvm")
    }
    /**
     * This is a var because startWatcher replaces it with a new service when it finds the current
     * one closed.
     */
    internal var commonWatcher: WatchService = FileSystems.getDefault().newWatchService()
    /**
     * Each entry is keyed by the folder path string and holds the directory's WatchKey, used for
     * cancelling, and the callback to run on events.
     */
    internal val watchers: MutableMap<String, Pair<WatchKey, suspend () -> Unit>> = mutableMapOf()
    private val coroutineScope = CoroutineScope(Dispatchers.IO)

    /**
     * Guards every read and write of watchers, since the event loop and the registration calls run
     * on different coroutines.
     */
    private val watchModificationMutex = Mutex()

    override suspend fun startWatcher(rootPathString: String) {
        val rootPath = File(rootPathString).toPath()
        withContext(Dispatchers.IO) {
            try {
                // Registering the root adds no map entry, so the root's events only reach a
                // callback if watchFolderForChanges was also called with the same path string.
                rootPath.register(
                    commonWatcher,
                    StandardWatchEventKinds.ENTRY_CREATE,
                    StandardWatchEventKinds.ENTRY_DELETE
                )

            } catch (e: ClosedWatchServiceException) {
                logger.warn("Closed watch service, restarting")
                // The watch service was closed earlier, so open a new one and register again
                commonWatcher = FileSystems.getDefault().newWatchService()
                rootPath.register(
                    commonWatcher,
                    StandardWatchEventKinds.ENTRY_CREATE,
                    StandardWatchEventKinds.ENTRY_DELETE
                )
            }
        }
        // Captured so the loop keeps taking from, and finally closes, the service it started with,
        // even if commonWatcher is later swapped for a new one.
        val watcher = commonWatcher
        coroutineScope.launch {
            try {
                while (true) {
                    // Blocks until a registered directory is signalled, and throws
                    // ClosedWatchServiceException once stopWatchers closes the service.
                    val key = watcher.take()

                    val events = key.pollEvents()
                    for (event in events) {
                        val folderPath = key.watchable() as Path
                        // The lock is held only for the lookup, not while the callback runs.
                        // kotlinx Mutex is not reentrant, so a callback that calls
                        // watchFolderForChanges would otherwise deadlock.
                        val watcherPair = watchModificationMutex.withLock {
                            watchers[folderPath.toAbsolutePath().toString()]
                        }
                        if (watcherPair != null ){
                            try {
                                // This runs once per event, so a key carrying three create events
                                // calls the same callback three times.
                                watcherPair.second.invoke()
                            } catch (cancellation: CancellationException) {
                                // Rethrown so that coroutine cancellation is not swallowed as an
                                // ordinary callback failure.
                                throw cancellation
                            } catch (exception: Exception) {
                                logger.warn("Folder change callback failed: $exception")
                            }

                        } else {
                            logger.debug("Missing entry for ${folderPath.toAbsolutePath().toString().confidential()}")
                        }

                    }
                    // Without a reset, no further events for this directory are queued. A false
                    // result means the directory is gone or its key was cancelled.
                    val valid = key.reset()
                    if (!valid) {
                        key.cancel()
                    }


                }
            } catch ( e: ClosedWatchServiceException) {
                logger.warn("Closed watch service")
                logger.warn(e.stackTraceToString())
            } finally {
                watcher.close()
            }
        }
    }



    override suspend fun stopWatchers() {
        logger.debug("Stopping watchers")
        try {
            withContext(Dispatchers.IO) {
                // Closing the service makes the pending take in the event loop throw, which ends
                // that loop.
                commonWatcher.close()
            }
            watchModificationMutex.withLock { watchers.clear() }
        } catch (exception: IOException) {
            logger.warn("Couldn't close common watcher $exception")
            exception.printStackTrace()
        }
    }

    override suspend fun watchFolderForChanges(
        folder: MementoFolder,
        onChange: suspend () -> Unit
    ) {
        try {
            val path = folder.location.provideFileId()
            // A second call for an already watched path returns here, so the first callback stays
            // in place.
            if (watchModificationMutex.withLock { watchers.containsKey(path) }) {
                return
            }
            LocalStorageController.logger.debug("Start watching for ${path.confidential()}")
            val folderToWatch = File(path).toPath()

            // Events are consumed only if a loop started by startWatcher is taking from this same
            // service.
            val pathKey = withContext(Dispatchers.IO) {
                folderToWatch.register(
                    commonWatcher,
                    StandardWatchEventKinds.ENTRY_CREATE,
                    StandardWatchEventKinds.ENTRY_DELETE
                )
            }
            watchModificationMutex.withLock {
                watchers[path] = Pair(pathKey, onChange)
            }
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (ioException: IOException) {
            logger.warn("Set up watch failed: IOException $ioException")
            ioException.printStackTrace()

        } catch (exception: Exception) {
            logger.warn("Set up watch failed:  $exception")
            exception.printStackTrace()
        }
    }

    override suspend fun stopWatchingFolderForChanges(folder: MementoFolder) {
        val path = folder.location.provideFileId()
        logger.debug("Stop watching for ${path.confidential()}")
        if (!watchModificationMutex.withLock { watchers.containsKey(path) }) {
            logger.debug("Watcher for ${path.confidential()} not found!")
            return
        }

        watchModificationMutex.withLock {
            // The callback is dropped and the directory's key is cancelled.
            watchers.remove(path)?.first?.cancel()
        }
    }
}
