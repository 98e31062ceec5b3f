/*
 * Registers a Kodein binding that supplies LocalStorageProvider as an implementation built from
 * the container's EncryptionPersistor and FileWatcher and the container itself.
 */
package com.evrinor.memento.common.components

import com.evrinor.common.components.EncryptionPersistor
import org.kodein.di.DI
import org.kodein.di.bind
import org.kodein.di.instance
import org.kodein.di.singleton

fun DI.MainBuilder.localStorageProviderDI()
{
    bind<LocalStorageProvider> {
        // The first request builds the implementation, and later requests reuse that same
        // instance.
        singleton {
            LocalStorageProviderImpl(
                instance<EncryptionPersistor>(),
                instance<FileWatcher>(),
                this.di
            )
        }
    }
}
