/*
 * Registers a Kodein factory binding for DropboxRemoteStorageController.
 */
@file:JvmName("DropboxRemoteStorageControllerKt")

package com.evrinor.memento.common.components

import kotlinx.serialization.json.Json
import org.kodein.di.DI
import org.kodein.di.bind
import org.kodein.di.factory
import org.kodein.di.instance

fun DI.MainBuilder.dropboxRemoteStorageProviderDI() {
    bind<DropboxRemoteStorageController> {
        // Each lookup with a configuration builds a new controller from the configuration's id and
        // remote storage provider, plus the container's Json instance, which must be bound.
        factory { config: StorageControllerConfiguration ->
            DropboxRemoteStorageController(config.storageControllerId, instance<Json>(),  config.remoteStorageProvider)
        }
    }
}
