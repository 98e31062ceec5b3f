package com.evrinor.common.client.components

import com.evrinor.common.components.EncryptionPersistor
import com.evrinor.utils.storage.KeyValueStorage
import org.kodein.di.DI
import org.kodein.di.bindSingleton
import org.kodein.di.instance

/**
 * Binds one shared EncryptionPersistor; the unnamed instance() arguments are resolved by type from
 * other bindings.
 */
fun DI.MainBuilder.encryptionPersistor() {
    bindSingleton<EncryptionPersistor> {
        EncryptionPersistorImpl(
            instance(),
            instance<KeyValueStorage>(),
            // Storage obtained from a factory binding, with the storage name as argument
            instance<String, KeyValueStorage>(arg = "EncryptedWhenStored"),
            instance(),
            instance())
    }
}
