package com.evrinor.memento.common.components

import org.kodein.di.DI
import org.kodein.di.bind
import org.kodein.di.factory
import org.kodein.di.instance

fun DI.MainBuilder.googleRemoteStorageProviderDI() {
    // Factory builds a new controller per call; id and provider come from config, the rest from
    // the container.
    bind<GoogleRemoteStorageController>() with factory { config: StorageControllerConfiguration ->
        GoogleRemoteStorageController(
            config.storageControllerId,
            instance(),
            instance(),
            config.remoteStorageProvider
        )
    }
}
