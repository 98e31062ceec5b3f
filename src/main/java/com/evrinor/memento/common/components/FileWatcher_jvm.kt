/*
 * Binds FileWatcher to one shared FileWatcherJvm instance in the DI container.
 */
package com.evrinor.memento.common.components

import org.kodein.di.DI
import org.kodein.di.bind
import org.kodein.di.singleton

fun DI.MainBuilder.fileWatcher() {
    bind<FileWatcher>() with singleton { FileWatcherJvm() }
}
