/*
 * Registers `MementoStoredSyncManager` as the singleton `StoredSyncManager` in a Kodein builder,
 * built once from whichever `EncryptionPersistor` is bound in the same container.
 */
@file:JvmName("MementoStoredSyncManagerKt")

package com.evrinor.memento.client.common.component.sync

import com.evrinor.common.components.EncryptionPersistor
import org.kodein.di.DI
import org.kodein.di.bindSingleton
import org.kodein.di.instance

fun DI.MainBuilder.mementoSyncManager() {
    bindSingleton<StoredSyncManager> {
        MementoStoredSyncManager(
            persistor = instance<EncryptionPersistor>()
        )
    }
}
