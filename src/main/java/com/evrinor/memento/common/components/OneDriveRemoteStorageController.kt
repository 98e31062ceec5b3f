package com.evrinor.memento.common.components

import kotlinx.serialization.json.Json
import io.ktor.client.HttpClient
import org.kodein.di.DI
import org.kodein.di.bind
import org.kodein.di.factory
import org.kodein.di.instance

fun DI.MainBuilder.oneDriveRemoteStorageProviderDI() {
    bind<OneDriveRemoteStorageController> {
        // Factory, not singleton: each resolution with a configuration builds a new controller
        // sharing the injected client and Json.
        factory { param: StorageControllerConfiguration ->
            val client: HttpClient = instance()
            val json: Json = instance()
            OneDriveRemoteStorageController(param.storageControllerId, client, json, param.remoteStorageProvider)
        }
    }
}
