/*
 * Gathers the client's dependency bindings into one Kodein builder extension. A caller invokes
 * mementoClientDI inside its DI setup to receive the submachines, use cases, OAuth2 manager,
 * storage providers, and sync and user managers, each contributed by its own builder function.
 */
package com.evrinor.memento.client.common.di

import com.evrinor.common.oauth.oauth2Manager
import com.evrinor.memento.client.common.component.memento_user.mementoUserManager
import com.evrinor.memento.client.common.component.sync.mementoSyncManager
import com.evrinor.memento.client.common.statemachine.memento_user.mementoUserSubmachineDI
import com.evrinor.memento.client.common.statemachine.navigation.navigationSubmachine
import com.evrinor.memento.client.common.statemachine.storage.remoteStorageSubmachineDI
import com.evrinor.memento.client.common.usecase.remote_storage.clientAddRemoteStorageCredentialsUseCaseDI
import com.evrinor.memento.client.common.usecase.user.clientMementoUserCrudUseCaseDI
import com.evrinor.memento.client.common.usecase.user.clientMementoUserSyncUseCase
import com.evrinor.memento.common.components.dropboxRemoteStorageProviderDI
import com.evrinor.memento.common.components.googleRemoteStorageProviderDI
import com.evrinor.memento.common.components.localStorageProviderDI
import com.evrinor.memento.common.components.oneDriveRemoteStorageProviderDI
import com.evrinor.memento.common.components.remoteStorageProviderManagerDI
import org.kodein.di.DI

/**
 * Being an extension on DI.MainBuilder, this runs only inside a DI builder block, and it adds
 * bindings to that receiver rather than creating a container of its own.
 */
fun DI.MainBuilder.mementoClientDI() {
    remoteStorageSubmachineDI()
    mementoUserSubmachineDI()
    navigationSubmachine()
    clientMementoUserCrudUseCaseDI()
    clientAddRemoteStorageCredentialsUseCaseDI()
    clientMementoUserSyncUseCase()
    oauth2Manager()
    localStorageProviderDI()
    remoteStorageProviderManagerDI()
    googleRemoteStorageProviderDI()
    oneDriveRemoteStorageProviderDI()
    dropboxRemoteStorageProviderDI()
    mementoSyncManager()
    mementoUserManager()

    // Printed to standard output only after every registration call above has returned without
    // throwing.
    println("mementoClientDI done")
}
