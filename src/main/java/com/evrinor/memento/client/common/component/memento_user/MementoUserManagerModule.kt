/*
 * Binds MementoUserManagerImpl as the container's single MementoUserManager, taking its
 * EncryptionPersistor from the container.
 */
@file:JvmName("MementoUserManagerKt")

package com.evrinor.memento.client.common.component.memento_user

import org.kodein.di.DI
import org.kodein.di.bindSingleton
import org.kodein.di.instance

fun DI.MainBuilder.mementoUserManager() {
    bindSingleton<MementoUserManager> {
        MementoUserManagerImpl(instance())
    }
}
