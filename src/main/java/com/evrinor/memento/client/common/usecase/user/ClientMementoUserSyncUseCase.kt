package com.evrinor.memento.client.common.usecase.user

import com.evrinor.common.components.ClientKeyManagement
import com.evrinor.common.components.KnownServerManagement
import com.evrinor.memento.common.usecase.user.MementoUserSyncUseCase
import io.ktor.client.HttpClient
import org.kodein.di.DI
import org.kodein.di.bindSingleton
import org.kodein.di.instance

/**
 * Registers one shared ClientMementoUserSyncUseCase for the client interface, built from key
 * management, HTTP client and known servers in this container.
 */
fun DI.MainBuilder.clientMementoUserSyncUseCase() {
    bindSingleton<MementoUserSyncUseCase.MementoUserSyncUseCaseClient> {
        ClientMementoUserSyncUseCase(
            instance<ClientKeyManagement>(),
            instance<HttpClient>(),
            instance<KnownServerManagement>()
        )
    }
}
