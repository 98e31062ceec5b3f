package com.evrinor.memento.common.components

import com.evrinor.common.components.EncryptionPersistor
import org.kodein.di.DI
import org.kodein.di.bind
import org.kodein.di.instance
import org.kodein.di.singleton

fun DI.MainBuilder.remoteStorageProviderManagerDI() {
    bind<RemoteStorageProvider> {
        // One shared provider; it gets the container itself to resolve further dependencies.
        singleton {
            val encryptionPersistor: EncryptionPersistor = instance()
            RemoteStorageProviderImpl(encryptionPersistor, di)
        }
    }
}
